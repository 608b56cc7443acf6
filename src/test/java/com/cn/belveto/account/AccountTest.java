/*
 * Drives the account flows of the More tab end to end under Robolectric, against the web service
 * at Host.server, typing into fields and tapping buttons as a person would. Every test starts from
 * setUp's state: the Bluetooth service initialized and a main screen on its More tab, held in
 * main. Screens opened from the tab pause main through open, and submit resumes it once the screen
 * has finished. signUp replaces main with a new main screen built from the intent the sign-up
 * screen started. Server replies arrive asynchronously, so their toasts and log lines are polled
 * through Host.waitFor instead of read at once.
 */
package com.cn.belveto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.belveto.Host;
import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.activity.AccountSettingActivity;
import com.cn.belveto.activity.LoginRegisterActivity;
import com.cn.belveto.activity.MainActivity;
import com.cn.belveto.activity.SignUpActivity;
import com.cn.belveto.bluetooth.LFBluetootService;
import com.cn.belveto.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Account jobs from the More tab: sign up, log in, avatar upload, log out; the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Reassigned by signUp(Activity), so view, text and open always work on the latest main
     * screen.
     */
    private ActivityController<? extends Activity> main;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        LFBluetootService service = Robolectric.setupService(LFBluetootService.class);
        service.initialize();
        // setup() takes the main screen through create, start and resume; moreTab then switches it
        // to the More tab, where every test begins.
        main = Host.build(MainActivity.class, null).setup();
        moreTab();
    }

    @After
    public void closeScreens() {
        Host.closeScreens();
    }

    @Test
    public void signUpRefusesEmptyFieldAndBadEmailThenOpensMain() throws Exception {
        Activity up = open(R.id.more_signup);
        type(up, R.id.et_email, "ann@signup.test");
        type(up, R.id.et_password, "pw1");
        // The user name was never typed, and the expected toast is sign_up_email_empty. It is
        // asserted right after the click without waiting, so this check runs on the screen before
        // any request.
        click(up, R.id.button_sign_up);
        assertEquals(string(R.string.sign_up_email_empty), ShadowToast.getTextOfLatestToast());
        type(up, R.id.et_username, "Ann");
        // An address without '@' is refused next. The second password field is still empty here,
        // so the e-mail check comes before the password comparison.
        type(up, R.id.et_email, "ann.signup.test");
        click(up, R.id.button_sign_up);
        assertEquals(string(R.string.sign_up_email_error), ShadowToast.getTextOfLatestToast());
        assertFalse(up.isFinishing());
        type(up, R.id.et_email, "ann@signup.test");
        // pw2 against pw1 gives the mismatch toast, and the screen stays open.
        type(up, R.id.et_password_again, "pw2");
        click(up, R.id.button_sign_up);
        assertEquals(string(R.string.sign_up_password_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(up.isFinishing());
        type(up, R.id.et_password_again, "pw1");
        // All four fields now agree. signUp waits for the screen to finish and rebuilds main from
        // the intent it started, so the name below is read from the new main screen.
        signUp(up);
        assertEquals("Ann", text(R.id.more_name));
        assertFalse(MyApplication.preferences.contains(Constants.PREFERENCES_PASSWORD));
    }

    @Test
    public void logInRefusesWrongPasswordThenMoreTabShowsName() throws Exception {
        // The account is created straight on the server, so this test meets only the login screen.
        register("bob@login.test", "Bob", "right");
        Activity in = open(R.id.more_login);
        type(in, R.id.login_email, "bob@login.test");
        type(in, R.id.login_password, "wrong");
        click(in, R.id.login_button);
        // The wrong-password text comes from the server after the request returns, so it is polled
        // instead of read at once.
        assertTrue(Host.waitFor(toast("Wrong password")));
        assertFalse(in.isFinishing());
        type(in, R.id.login_password, "right");
        submit(in, R.id.login_button);
        assertEquals("Bob", text(R.id.more_name));
        // Once logged in, both the login and sign-up entries are hidden from the More tab.
        assertEquals(View.GONE, view(R.id.more_login).getVisibility());
        assertEquals(View.GONE, view(R.id.more_signup).getVisibility());
        assertFalse(MyApplication.preferences.contains(Constants.PREFERENCES_PASSWORD));
    }

    @Test
    public void pickedPictureIsUploadedAndComesBackFromServerAfterNewLogin() throws Exception {
        signUp("Cy", "cy@avatar.test", "pw3");

        // Tapping the avatar starts an ACTION_PICK intent from the main screen. The result is
        // delivered while main is paused, and main is resumed afterwards.
        view(R.id.more_touxiang).performClick();
        Intent pick = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        main.pause();
        File png = new File(main.get().getFilesDir(), "avatar.png");
        // A 6 by 4 PNG is written to the app's files dir as the picked picture.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        main.resume();
        // uploaded() reads the upload reply that MeFragment logged. The local file is then
        // deleted, which also asserts it existed, so the avatar shown after the new login cannot
        // be read from it.
        assertTrue(Host.waitFor(uploaded()));
        assertTrue(png.delete());

        // Log out and log back in. The picture address then read from preferences must lie under
        // the server's picture base URL.
        submit(open(R.id.more_account), R.id.account_logout);
        logIn("cy@avatar.test", "pw3");
        assertTrue(MyApplication.preferences.getString(Constants.PREFENCES_PICTURE_PATH_INTERNET, "")
                .startsWith(Host.server.picBaseUrl));
        final ImageView avatar = (ImageView) view(R.id.more_touxiang);
        // Polls until the avatar holds a bitmap the uploaded picture's size, 6 by 4. Any other
        // drawable or size keeps it waiting.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (!(avatar.getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
                Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
                return shown.getWidth() == 6 && shown.getHeight() == 4;
            }
        }));
    }

    /** Below Android 7 the picture comes through the image selector: shown, stored and uploaded. */
    @Test
    public void belowAndroid7TheImageSelectorPicksThePicture() throws Exception {
        signUp("Fay", "fay@selector.test", "pw6");

        // SDK_INT is forced to 23 only around the tap and restored in finally even if the click
        // throws, so the rest of the test sees the real level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            view(R.id.more_touxiang).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        // The intent the tap started names the selector screen. It is built and set up by hand and
        // at once starts its own ACTION_PICK.
        Activity selector = Host.build(Host.classOf(open), open).setup().get();
        Intent pick = shadowOf(selector).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(main.get().getFilesDir(), "fay.png");
        ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Returning the picture to the selector makes it finish. Its result code and data are then
        // passed on to main by hand.
        shadowOf(selector).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(selector.isFinishing());
        shadowOf(main.get()).receiveResult(open, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // The local path is stored under "picture path", and the 5-pixel-wide picture is shown
        // before the upload is confirmed.
        assertEquals(png.getPath(), MyApplication.preferences.getString("picture path", null));
        assertEquals(5, ((BitmapDrawable) ((ImageView) view(R.id.more_touxiang)).getDrawable()).getBitmap().getWidth());
        assertTrue(Host.waitFor(uploaded()));
        assertTrue(png.delete());
    }

    @Test
    public void accountPageLogsOutAndMoreTabOffersLoginAndSignUp() throws Exception {
        register("dee@account.test", "Dee", "pw4");
        logIn("dee@account.test", "pw4");
        Activity account = open(R.id.more_account);
        assertTrue(account instanceof AccountSettingActivity);
        // The account page lists the logged-in e-mail among its visible texts.
        assertTrue(Host.texts(account.getWindow().getDecorView()).contains("dee@account.test"));
        // After logout the More tab offers login and sign-up again, and the name falls back to the
        // R.string.name text. The account entry then opens LoginRegisterActivity instead of the
        // account page.
        submit(account, R.id.account_logout);
        assertEquals(View.VISIBLE, view(R.id.more_login).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.more_signup).getVisibility());
        assertEquals(string(R.string.name), text(R.id.more_name));
        assertTrue(open(R.id.more_account) instanceof LoginRegisterActivity);
    }

    @Test
    public void screensShowTheServersRefusalsAndMissingNetwork() throws Exception {
        // The e-mail is registered first, so the sign-up below is refused by the server with its
        // own text.
        register("eve@taken.test", "Eve", "pw5");
        Activity up = open(R.id.more_signup);
        type(up, R.id.et_username, "Eve");
        type(up, R.id.et_email, "eve@taken.test");
        type(up, R.id.et_password, "other");
        type(up, R.id.et_password_again, "other");
        click(up, R.id.button_sign_up);
        assertTrue(Host.waitFor(toast("This e-mail is already registered")));
        assertFalse(up.isFinishing());

        // open() paused main for the sign-up screen, which is still open. Main is resumed so the
        // next open can pause it again.
        main.resume();
        Activity in = open(R.id.more_login);
        type(in, R.id.login_email, "nobody@taken.test");
        type(in, R.id.login_password, "pw5");
        click(in, R.id.login_button);
        assertTrue(Host.waitFor(toast("This e-mail is not registered")));

        // The request cannot connect to port 1 on the loopback address, so the app shows its
        // check-network toast. MY_BASE_URL is a static field, so the next step sets it back to the
        // test server.
        Constants.MY_BASE_URL = "http://127.0.0.1:1/Model/";
        click(in, R.id.login_button);
        assertTrue(Host.waitFor(toast(string(R.string.homefragment_check_network))));

        // offline: refused at once, nothing posted (the server would answer with its own text)
        Constants.MY_BASE_URL = Host.server.baseUrl;
        // Cleared so that the check-network toast from the unreachable-URL step cannot satisfy the
        // next assertion.
        ShadowToast.reset();
        ConnectivityManager cm = (ConnectivityManager) up.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        click(in, R.id.login_button);
        assertEquals(string(R.string.homefragment_check_network), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(up, R.id.button_sign_up);
        assertEquals(string(R.string.homefragment_check_network), ShadowToast.getTextOfLatestToast());
        // Neither screen finishes on any of these refusals.
        assertFalse(in.isFinishing() || up.isFinishing());
    }

    // --- helpers: the More tab of the main screen, and what a person types and taps ---

    private void moreTab() {
        main.get().findViewById(R.id.main_bottom_more).performClick();
        Host.idle();
    }

    /** Taps an entry of the More tab; the main screen pauses and the asked-for screen opens. */
    private Activity open(int id) {
        view(id).performClick();
        main.pause();
        // Main is paused before Host.follow returns the screen it started.
        return Host.follow(main.get());
    }

    /** Taps a button that ends the screen; back on the main screen when it has closed. */
    private void submit(Activity screen, int id) throws Exception {
        click(screen, id);
        // Main is resumed only after the screen has finished.
        assertTrue(Host.waitFor(finished(screen)));
        main.resume();
        Host.idle();
    }

    /**
     * Completes a sign-up that is already filled in. The screen must finish, and the next activity
     * it started must be MainActivity, which replaces main and is switched to its More tab.
     */
    private void signUp(Activity up) throws Exception {
        click(up, R.id.button_sign_up);
        assertTrue(Host.waitFor(finished(up)));
        Intent next = shadowOf(up).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Host.build(MainActivity.class, next).setup();
        moreTab();
    }

    private void signUp(String name, String email, String password) throws Exception {
        Activity up = open(R.id.more_signup);
        type(up, R.id.et_username, name);
        type(up, R.id.et_email, email);
        type(up, R.id.et_password, password);
        type(up, R.id.et_password_again, password);
        signUp(up);
    }

    private void logIn(String email, String password) throws Exception {
        Activity in = open(R.id.more_login);
        type(in, R.id.login_email, email);
        type(in, R.id.login_password, password);
        submit(in, R.id.login_button);
    }

    private static Callable<Boolean> finished(final Activity screen) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        };
    }

    /** The avatar upload's answer was a success. */
    private static Callable<Boolean> uploaded() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the first MeFragment log line starting with "result=" counts. If no such
                // line has been logged yet, the poll keeps waiting.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MeFragment")) {
                    if (item.msg.startsWith("result=")) {
                        return item.msg.contains("\"status\":\"0\"");
                    }
                }
                return false;
            }
        };
    }

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** An account made earlier, elsewhere: posted to the web service as the app's sign up posts it. */
    private static void register(String email, String firstName, String password) throws Exception {
        // Posts a form body to user.php with method=Eregister. The values are joined without
        // URL-encoding, so callers pass ones free of &, = and spaces. The reply, read whole
        // through the \A delimiter, must contain a status of "0".
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server.baseUrl + "user.php").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("method=Eregister&lastName=&email=" + email + "&firstName=" + firstName + "&password=" + password)
                .getBytes("UTF-8"));
        out.close();
        assertTrue(new java.util.Scanner(c.getInputStream()).useDelimiter("\\A").next().contains("\"status\":\"0\""));
    }

    private View view(int id) {
        return main.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        // Host.idle follows the click so that work posted by the click can run before the caller's
        // assertions.
        screen.findViewById(id).performClick();
        Host.idle();
    }
}
