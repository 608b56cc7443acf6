// Stand-in for ShareSDK's Twitter platform: hands the text to a plain-text share intent; the Twitter
// sign-in service is not rebuilt.
package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {

    public static final String NAME = "Twitter";

    public Twitter(Context context) {
        super(context);
    }

    @Override
    public void share(Platform.ShareParams params) {
        shareText(params);
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
