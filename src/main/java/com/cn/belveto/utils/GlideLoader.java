/*
 * Adapts the image selector's ImageLoader callback to Glide, which loads the given path into the
 * selector's ImageView.
 */
package com.cn.belveto.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.yancy.imageselector.ImageLoader;

/**
 * Shows the image selector's pictures through Glide.
 */
public class GlideLoader implements ImageLoader {

    @Override
    public void displayImage(Context context, String path, ImageView imageView) {
        Glide.with(context).load(path).into(imageView);
    }
}
