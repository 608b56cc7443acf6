package com.cn.belveto.core;

/**
 * Single callback telling an implementer to refresh its list view.
 */
public interface DiscoverInterface {
    void listviewnotify();
}
