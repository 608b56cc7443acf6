// Stand-in for ShareSDK's Platform: a share target that starts an Intent from the given context.
// No sign-in services are rebuilt, so no platform ever holds an account.
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class Platform {

    private final Context context;

    protected Platform(Context context) {
        this.context = context;
    }

    public boolean isValid() {
        return false;
    }

    public void removeAccount() {
    }

    public abstract void share(ShareParams params);

    protected void start(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("ShareSDK", "no app takes " + intent, e);
        }
    }

    /** Hands the text to whatever app takes a plain-text share (no chooser). */
    protected void shareText(ShareParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, params.getText());
        start(intent);
    }

    public static class ShareParams {
        private String title;
        private String titleUrl;
        private String text;
        private String site;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setSite(String site) {
            this.site = site;
        }
    }
}
