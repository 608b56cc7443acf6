// Stand-in for the image selector library (com.yancy.imageselector): its settings. Only the request code
// matters here, as the stand-in shows the system picker (with its own thumbnails); the loader, look and
// selection options are accepted and not used.
package com.yancy.imageselector;

import java.util.ArrayList;

public class ImageConfig {

    final int requestCode;

    private ImageConfig(Builder builder) {
        requestCode = builder.requestCode;
    }

    public static class Builder {

        private int requestCode;

        public Builder(ImageLoader loader) {
        }

        public Builder steepToolBarColor(int color) {
            return this;
        }

        public Builder titleBgColor(int color) {
            return this;
        }

        public Builder titleSubmitTextColor(int color) {
            return this;
        }

        public Builder titleTextColor(int color) {
            return this;
        }

        public Builder singleSelect() {
            return this;
        }

        public Builder crop() {
            return this;
        }

        public Builder mutiSelectMaxSize(int size) {
            return this;
        }

        public Builder pathList(ArrayList<String> pathList) {
            return this;
        }

        public Builder filePath(String filePath) {
            return this;
        }

        public Builder showCamera() {
            return this;
        }

        public Builder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public ImageConfig build() {
            return new ImageConfig(this);
        }
    }
}
