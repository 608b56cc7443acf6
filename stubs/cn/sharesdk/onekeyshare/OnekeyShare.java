// Stand-in for ShareSDK's one-key share panel: FragmentMore builds its own share dialog, so this only
// keeps what is set on it.
package cn.sharesdk.onekeyshare;

public class OnekeyShare {

    private boolean ssoDisabled;
    private String title;

    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
