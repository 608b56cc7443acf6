// Stand-in for ShareSDK's Facebook platform: hands the text to a plain-text share intent; the Facebook
// sign-in service is not rebuilt.
package cn.sharesdk.facebook;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Facebook extends Platform {

    public static final String NAME = "Facebook";

    public Facebook(Context context) {
        super(context);
    }

    @Override
    public void share(Platform.ShareParams params) {
        shareText(params);
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
