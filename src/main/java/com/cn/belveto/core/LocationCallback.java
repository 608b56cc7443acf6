package com.cn.belveto.core;

/**
 * Receives one location result: success flag, address text and coordinates.
 */
public interface LocationCallback {

    void locateComplete(boolean success, String addrStr, double latitude, double longitude);
}
