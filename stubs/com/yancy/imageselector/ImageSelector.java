// Stand-in for the image selector library (com.yancy.imageselector): open() starts the stand-in's
// ImageSelectorActivity for the config's request code; it answers with the picked file's path.
package com.yancy.imageselector;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class ImageSelector {

    public static void open(Fragment fragment, ImageConfig config) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), ImageSelectorActivity.class),
                config.requestCode);
    }
}
