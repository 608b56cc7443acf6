/*
 * setUp opens the More tab once per test and keeps its view. open clicks an entry, builds the page
 * from the intent main started and checks the top bar's title. back clicks the top bar's back
 * button and expects the page to finish. The tests cover the web pages, the version page, the
 * customer-service call with its CALL_PHONE permission flow, the mail action, and every button of
 * the share dialog.
 */
package com.cn.belveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cn.belveto.activity.AppVersionActivity;
import com.cn.belveto.activity.FragmentMore;
import com.cn.belveto.activity.IntroductionActivity;
import com.cn.belveto.activity.ProblemsActivity;
import com.cn.belveto.activity.ServiceActivity;
import com.cn.belveto.activity.TermsActivity;
import com.cn.belveto.activity.UserManualActivity;
import com.cn.belveto.activity.VideoActivity;
import com.cn.belveto.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 19 and 20: the More tab's pages and sharing the app. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * The screen the launch lands on, which is MainActivity because setUp stores the first-launch
     * flag as false.
     */
    private Activity main;
    /**
     * The More fragment's view, left null if no FragmentMore is among the added fragments.
     */
    private View more;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // Marks the user as returning, so the launch skips the welcome page.
        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_FIRST_LAUNCHING, false).commit();
        main = Host.launch();
        main.findViewById(R.id.main_bottom_more).performClick();
        // Commits the fragment transaction the tab click posted, so FragmentMore is added before
        // the search below.
        Host.idle();
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) main)
                .getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentMore) {
                more = f.getView();
            }
        }
    }

    @After
    public void closeScreens() {
        Host.closeScreens();
    }

    /**
     * entry is a view id inside the More fragment. title is a string resource compared with the
     * page's top bar text.
     */
    private Activity open(int entry, Class<?> page, int title) {
        more.findViewById(entry).performClick();
        // Robolectric's getNextStartedActivity removes the intent it returns. Each open therefore
        // sees only the page its own click started.
        Activity screen = Host.follow(main);
        assertEquals(page, screen.getClass());
        assertEquals(screen.getString(title), ((TextView) screen.findViewById(R.id.normal_top_bar_title)).getText().toString());
        return screen;
    }

    private static void back(Activity screen) {
        screen.findViewById(R.id.normal_top_bar_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachEntryOpensItsPageAndBackReturns() throws Exception {
        // Each row holds the entry id, the expected page class and the title string.
        Object[][] pages = {
                {R.id.more_introduction, IntroductionActivity.class, R.string.introduction},
                {R.id.more_manual, UserManualActivity.class, R.string.pages_user_manual},
                {R.id.more_problems, ProblemsActivity.class, R.string.pages_problems},
                {R.id.more_terms, TermsActivity.class, R.string.pages_terms},
                {R.id.more_videos, VideoActivity.class, R.string.more_videos}};
        for (Object[] p : pages) {
            Activity screen = open((Integer) p[0], (Class<?>) p[1], (Integer) p[2]);
            String url = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
            String asset = "file:///android_asset/";
            if (url.startsWith(asset)) {
                // the page it shows is in the app
                screen.getAssets().open(url.substring(asset.length())).close();
            } else {
                // Only the video page may load a URL outside the app's assets.
                assertEquals(VideoActivity.class, p[1]);
            }
            back(screen);
        }

        Activity version = open(R.id.more_version, AppVersionActivity.class, R.string.pages_app_version);
        // Reads the versionName the package manager reports. The page must show it through the
        // pages_version_name format string.
        String installed = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertFalse(installed.isEmpty());
        assertEquals(main.getString(R.string.pages_version_name, installed),
                ((TextView) version.findViewById(R.id.app_version_name)).getText().toString());
        back(version);
        back(open(R.id.more_service, ServiceActivity.class, R.string.customer_service));
    }

    @Test
    public void customerServiceDialsOnceCallPermissionIsGrantedAndMails() {
        Activity service = open(R.id.more_service, ServiceActivity.class, R.string.customer_service);
        ShadowActivity shadow = shadowOf(service);
        service.findViewById(R.id.service_iv).performClick();
        // prepare does not grant CALL_PHONE, so the first tap must ask for it rather than call.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action. The
        // null that follows shows no call intent was started alongside it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
        // refused: no call
        service.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());
        // granted, as Android answers after the user allows it
        shadowOf(service.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not deliver the result by itself, so the callback is invoked by hand.
        // The grant made just before keeps the app's permission state in line with the GRANTED
        // result.
        service.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        // with the permission held, a tap dials at once
        service.findViewById(R.id.service_iv).performClick();
        // The call made with the permission held dials the same tel data as the call made after
        // the grant.
        assertEquals(call.getData(), shadow.getNextStartedActivity().getData());

        // The mail row starts an ACTION_SENDTO with a mailto address instead of a call.
        service.findViewById(R.id.rl_email).performClick();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void shareDialogStartsEachShareWithTheAppsText() {
        // Every share path must carry this exact string.
        String text = main.getString(R.string.share_text);
        int[] buttons = {R.id.share_facebook, R.id.share_twitter, R.id.share_mail, R.id.share_message};
        for (int button : buttons) {
            // The dialog is reopened for each button, because the previous one is dismissed by
            // cancel at the end of the loop.
            more.findViewById(R.id.more_share).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            shadowOf(dialog).getView().findViewById(button).performClick();
            // Consumes the FacebookActivity start, so the read below reaches the send intent.
            if (button == R.id.share_facebook) {
                // Facebook's own share dialog, started after the stand-in's share
                assertEquals("com.facebook.FacebookActivity",
                        shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
            Intent share = shadowOf(main).getNextStartedActivity();
            // Facebook and Twitter send ACTION_SEND with EXTRA_TEXT. Mail and SMS send
            // ACTION_SENDTO, where the scheme picks the app. SMS carries the text in the sms_body
            // extra instead.
            if (button == R.id.share_facebook || button == R.id.share_twitter) {
                assertEquals(Intent.ACTION_SEND, share.getAction());
                assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                assertEquals(Intent.ACTION_SENDTO, share.getAction());
                boolean mail = button == R.id.share_mail;
                assertEquals(mail ? "mailto" : "smsto", share.getData().getScheme());
                assertEquals(text, share.getStringExtra(mail ? Intent.EXTRA_TEXT : "sms_body"));
                if (mail) {
                    // The subject is the app name plus " APP", so an app named X gives "X APP".
                    assertEquals(main.getString(R.string.app_name) + " APP", share.getStringExtra(Intent.EXTRA_SUBJECT));
                }
            }
            // Nothing else was started, so each button produces exactly the intents checked above.
            assertNull(shadowOf(main).getNextStartedActivity());
            // Cancel must dismiss the dialog before the next button's turn opens a new one.
            shadowOf(dialog).getView().findViewById(R.id.share_cancel).performClick();
            assertFalse(dialog.isShowing());
        }
    }
}
