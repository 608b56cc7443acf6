// Stand-in for ShareSDK's entry point (not served here): hands out the four platforms FragmentMore
// shares to; each one opens the phone's own compose or share screen.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.twitter.Twitter;

public class ShareSDK {

    /** Nothing to set up: the stand-in holds no app keys and no accounts. */
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        if (Facebook.NAME.equals(name)) {
            return new Facebook(context);
        } else if (Twitter.NAME.equals(name)) {
            return new Twitter(context);
        } else if (Email.NAME.equals(name)) {
            return new Email(context);
        } else if (ShortMessage.NAME.equals(name)) {
            return new ShortMessage(context);
        }
        throw new IllegalArgumentException("unknown platform " + name);
    }
}
