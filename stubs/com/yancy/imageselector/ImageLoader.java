// Stand-in for the image selector library (com.yancy.imageselector): the interface of the loader it shows pictures with.
package com.yancy.imageselector;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {

    void displayImage(Context context, String path, ImageView imageView);
}
