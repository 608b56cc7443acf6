// Stand-in for the image selector library (com.yancy.imageselector): open() starts the system picker
// (ACTION_PICK, image/*) for the config's request code; the picked image comes back as the result's data Uri.
package com.yancy.imageselector;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class ImageSelector {

    public static void open(Fragment fragment, ImageConfig config) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, config.requestCode);
    }
}
