/*
 * Tests the screens that talk to a connected vehicle: dashboard, settings, lights, system info and
 * self-check, each opened directly over the link setUp made. setUp skips the discovery screens by
 * connecting through the service, letting the Vehicle accept, writing the code and replying
 * CODE_OK. The vehicle sends 6-byte AA cmd H L chk BB frames through frame, or raw bytes through
 * notify. The tests compare the app's last write, as upper-case hex or text, with the frames they
 * expect. Writes the app repeats after a delay are told apart from the first write by mark, which
 * places a write of the test's own between them.
 */
package com.cn.belveto.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cn.belveto.Host;
import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.Vehicle;
import com.cn.belveto.activity.CheckInfoActivity;
import com.cn.belveto.activity.LightActivity;
import com.cn.belveto.activity.MainActivity;
import com.cn.belveto.activity.SettingActivity;
import com.cn.belveto.activity.SystemInfoActivity;
import com.cn.belveto.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 10: the screens that talk to a connected vehicle. */
@RunWith(RobolectricTestRunner.class)
public class VehicleScreensTest {

    private LFBluetootService service;
    /**
     * The single vehicle every test talks to; it is connected and its code accepted in setUp.
     */
    private Vehicle vehicle;

    /** The app at launch, and a vehicle that accepted its code. */
    @Before
    public void setUp() throws Exception {
        Host.prepare();
        service = Robolectric.setupService(LFBluetootService.class);
        service.initialize();
        vehicle = new Vehicle("AA:BB:CC:DD:EE:01", "Ride one");
        service.connect(vehicle.device.getAddress());
        vehicle.acceptConnection();
        // Writing the code and answering CODE_OK completes the handshake that DiscoveryTest drives
        // through the code dialog.
        service.sendString("CODE=123456");
        vehicle.reply("CODE_OK");
    }

    @After
    public void closeScreens() {
        Host.closeScreens();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Host.build(screen, null).setup().get();
    }

    private static String text(Object in, int id) {
        // Works for both an activity and a dialog by searching the window's decor view. Any other
        // object fails the Dialog cast.
        View root = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : ((Dialog) in).getWindow().getDecorView();
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.idle();
    }

    /** A write of the test's own between an action and its delayed repeat. */
    private void mark() {
        service.sendString("MARK");
        // Checks the write went through. After this, an assertion that the last write equals an
        // action's frame passes only if the app wrote that frame again after MARK.
        assertEquals("MARK", vehicle.lastText());
    }

    private int icon(Activity screen) {
        // The resource id the battery icon's drawable was created from, compared against R.mipmap
        // ids.
        return shadowOf(((ImageView) screen.findViewById(R.id.iv_dianliang)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dashboardShowsFramesInMilesThenKilometres() {
        ActivityController<MainActivity> controller = Host.build(MainActivity.class, null).setup();
        MainActivity main = controller.get();
        // This sends AA F1 50 7B BC BB: the checksum 0xF1+80+123 = 444 keeps its low byte, 0xBC.
        // The dashboard starts in miles, and the test expects 7.6 mph and 80%.
        vehicle.frame(0xF1, 80, 123);
        assertEquals("7.6", text(main, R.id.speed_value));
        assertEquals("80%", text(main, R.id.tv_dianliang));
        assertEquals("mph", text(main, R.id.speed_danwei));
        vehicle.frame(0xF2, 0, 100);
        // F2, F3 and F5 frames fill the info dialog before it opens. The test expects F3's H=1,
        // L=0 to read 15.9 in miles and later 25.6 in km.
        vehicle.frame(0xF3, 1, 0);
        vehicle.frame(0xF5, 35, 12);
        click(main, R.id.vehicle_info);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("6.2", text(info, R.id.vehicle_current));
        assertEquals("15.9", text(info, R.id.vehicle_total));
        assertEquals("35", text(info, R.id.vehicle_temp));
        assertEquals("12", text(info, R.id.vehicle_elec));
        assertEquals("80", text(info, R.id.vehicle_battery));
        info.dismiss();

        click(main, R.id.setting);
        controller.pause();
        Activity settings = Host.follow(main);
        // The unit is switched on the settings screen, and back closes it. Main is resumed only
        // after settings has finished.
        click(settings, R.id.setting_mile);
        click(settings, R.id.normal_top_bar_back);
        assertTrue(settings.isFinishing());
        controller.resume();
        vehicle.frame(0xF1, 80, 123);
        assertEquals("12.3", text(main, R.id.speed_value));
        assertEquals("km/h", text(main, R.id.speed_danwei));
        vehicle.frame(0xF3, 1, 0);
        // The info dialog was dismissed, yet its views still take the new F3 frame, now shown in
        // km.
        assertEquals("25.6", text(info, R.id.vehicle_total));
    }

    @Test
    public void storedKilometresAndPowerButtonWhileConnected() {
        // Written before the main screen opens, so the dashboard starts in km: low byte 100 reads
        // 10.0.
        MyApplication.preferences.edit().putString("unit_state", "KM").commit();
        MainActivity main = open(MainActivity.class);
        View power = main.findViewById(R.id.vehicle_kaiguan);
        vehicle.frame(0xF1, 50, 100);
        assertEquals("10.0", text(main, R.id.speed_value));
        assertEquals("km/h", text(main, R.id.speed_danwei));
        click(main, R.id.vehicle_kaiguan);
        assertEquals("AA0F010BBB", vehicle.lastHex());
        // The power button's selected state follows the F7 reply: high byte 0x10 for on, 0x00 for
        // off.
        vehicle.frame(0xF7, 0x10, 0);
        assertTrue(power.isSelected());
        click(main, R.id.vehicle_kaiguan);
        assertEquals("AA0F000CBB", vehicle.lastHex());
        vehicle.frame(0xF7, 0x00, 0);
        assertFalse(power.isSelected());

        // After the vehicle disconnects the speed falls to 0.0, and after a tap the last written
        // frame is still the off frame.
        vehicle.goAway();
        assertEquals("0.0", text(main, R.id.speed_value));
        click(main, R.id.vehicle_kaiguan);
        assertEquals("AA0F000CBB", vehicle.lastHex());
    }

    /** Frames other than 6 bytes AA .. BB are ignored; battery is clamped to 100 and picks its icon. */
    @Test
    public void dashboardFrameRules() {
        MainActivity main = open(MainActivity.class);
        vehicle.frame(0xF1, 20, 100);
        assertEquals("20%", text(main, R.id.tv_dianliang));
        assertEquals(R.mipmap.dianliang_20, icon(main));
        byte a = (byte) 0xAA, f = (byte) 0xF1, b = (byte) 0xBB;
        // Four malformed notifications: seven bytes, five bytes, a wrong first byte and a wrong
        // last byte. None of them changes the battery text or the speed.
        vehicle.notify(new byte[]{a, f, 90, 10, 0, b, 0});
        vehicle.notify(new byte[]{a, f, 90, 10, b});
        vehicle.notify(new byte[]{0x55, f, 90, 10, 0, b});
        vehicle.notify(new byte[]{a, f, 90, 10, 0, 0x55});
        assertEquals("20%", text(main, R.id.tv_dianliang));
        // 6.2 is the speed kept from the frame with low byte 100, shown in miles.
        assertEquals("6.2", text(main, R.id.speed_value));
        vehicle.frame(0xF1, 21, 0);
        // Battery 20 uses dianliang_20, while 21 already uses dianliang_40.
        assertEquals(R.mipmap.dianliang_40, icon(main));
        // Battery 150 is shown as 100% with the full icon.
        vehicle.frame(0xF1, 150, 250);
        assertEquals("100%", text(main, R.id.tv_dianliang));
        assertEquals("12.4", text(main, R.id.speed_value));
        assertEquals(R.mipmap.dianliang_100, icon(main));
    }

    @Test
    public void settingsUnitTierAndAge() {
        SettingActivity settings = open(SettingActivity.class);
        SeekBar speed = (SeekBar) settings.findViewById(R.id.setting_seekbar_sudu);
        // The speed slider has 8 steps in miles and 12 in km. Each tap on the unit button flips
        // unit_state between Mile and KM.
        assertEquals(8, speed.getMax());
        click(settings, R.id.setting_mile);
        assertEquals("KM", MyApplication.preferences.getString("unit_state", null));
        assertEquals(12, speed.getMax());
        assertEquals("18", text(settings, R.id.speed7));
        click(settings, R.id.setting_mile);
        assertEquals("Mile", MyApplication.preferences.getString("unit_state", null));
        assertEquals(8, speed.getMax());

        // The intermediate tier writes three frames 250 ms apart and stores its mode. Each idleFor
        // exposes the next frame.
        click(settings, R.id.radio_inter);
        assertEquals("AA6F0A08BB", vehicle.lastHex());
        Host.idleFor(250);
        assertEquals("AA5F0409BB", vehicle.lastHex());
        Host.idleFor(250);
        assertEquals("AA7F0607BB", vehicle.lastHex());
        assertEquals(Constants.PREFERENCE_MODE_INTERMEDIATE,
                MyApplication.preferences.getString(Constants.PREFERENCE_MODE_SELECT, null));

        int[] ages = {R.id.setting_age_8, R.id.setting_age_14, R.id.setting_age_5};
        String[] frames = {"AA9F0109BB", "AA9F1208BB", "AA9F000ABB"};
        // Each age button writes its own frame and is afterwards the only one of the three that is
        // selected.
        for (int i = 0; i < ages.length; i++) {
            click(settings, ages[i]);
            assertEquals(frames[i], vehicle.lastHex());
            for (int age : ages) {
                assertEquals(age == ages[i], settings.findViewById(age).isSelected());
            }
        }
    }

    @Test
    public void eachSliderConfirmsBeforeSending() {
        SettingActivity settings = open(SettingActivity.class);
        int[] bars = {R.id.setting_seekbar_sudu, R.id.setting_seekbar_force, R.id.setting_seekbar_steering};
        int[] progress = {2, 3, 4};
        String[] shown = {"6", "3", "5"};
        String[] frames = {"AA6F0809BB", "AA5F0308BB", "AA7F0507BB"};
        // For each slider, Cancel is tried first and then OK. Cancel leaves the last write as it
        // was before the slider moved, and OK writes the slider's frame. setProgress does not call
        // onStopTrackingTouch, so the test calls it by hand to raise the confirm dialog.
        for (int i = 0; i < bars.length; i++) {
            SeekBar bar = (SeekBar) settings.findViewById(bars[i]);
            String before = vehicle.lastHex();
            for (int button : new int[]{R.id.blt_set_cancle_fix, R.id.blt_set_ok_fix}) {
                bar.setProgress(progress[i]);
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                Dialog confirm = ShadowDialog.getLatestDialog();
                // The dialog's value text starts with that step's value, for example 6 for speed
                // step 2 in miles.
                assertTrue(text(confirm, R.id.tv_speed_value).startsWith(shown[i]));
                confirm.findViewById(button).performClick();
                Host.idle();
                assertFalse(confirm.isShowing());
                assertEquals(button == R.id.blt_set_ok_fix ? frames[i] : before, vehicle.lastHex());
            }
        }
    }

    /** Shut-off timer, rename and new code; a name keeps 10 letters at most, a code 6 digits. */
    @Test
    public void settingsTimerNameAndCode() {
        SettingActivity settings = open(SettingActivity.class);
        click(settings, R.id.setting_shut_time);
        AlertDialog timer = ShadowAlertDialog.getLatestAlertDialog();
        // The third timer choice, confirmed with OK, is written as a single frame.
        shadowOf(timer).clickOnItem(2);
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("AABF3C05BB", vehicle.lastHex());

        click(settings, R.id.change_name);
        // The name field holds at most 10 characters and the code field 6. fill checks each limit
        // before confirming.
        fill(settings, "Rider12345", R.string.name_length_tip);
        assertEquals("SN+Rider12345", vehicle.lastText());
        click(settings, R.id.chang_pwd);
        fill(settings, "654321", R.string.passwd_length_tip);
        assertEquals("SC+654321", vehicle.lastText());
    }

    /** Pasting past the limit and typing one more are refused with the tip; the text that fits is sent. */
    private static void fill(Activity screen, String fits, int tip) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        // A paste that would pass the limit is refused whole, leaving the field empty instead of
        // cut to fit.
        field.getText().append(fits + "7");
        assertEquals("", field.getText().toString());
        field.getText().append(fits);
        // Cleared so the tip toast read below comes from the single extra character.
        ShadowToast.reset();
        field.getText().append("7");
        assertEquals(fits, field.getText().toString());
        assertEquals(screen.getString(tip), ShadowToast.getTextOfLatestToast());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** The stored tier and the F6 / F7 / FA frames move the controls. */
    @Test
    public void settingsMirrorTheVehicle() {
        // The stored tier is read when the screen opens, so radio_advanced starts checked.
        MyApplication.preferences.edit().putString(Constants.PREFERENCE_MODE_SELECT,
                Constants.PREFERENCE_MODE_ADVANCED).commit();
        SettingActivity settings = open(SettingActivity.class);
        // After mark the last write is MARK. If it is still MARK later, the frames caused no
        // writes.
        mark();
        assertTrue(((CompoundButton) settings.findViewById(R.id.radio_advanced)).isChecked());
        // a confirm dialog closed with the back key lets frames move the sliders again
        SeekBar speed = (SeekBar) settings.findViewById(R.id.setting_seekbar_sudu);
        speed.setProgress(7);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        // The slider was moved to 7, and its confirm dialog was closed with back instead of OK or
        // Cancel.
        ShadowDialog.getLatestDialog().onBackPressed();
        vehicle.frame(0xF6, 0x23, 0x45);
        // The F6 frame moves the tier to intermediate and the force, speed and steering sliders to
        // 3, 4 and 3. The 600 ms lets any delayed work run before the test checks that nothing was
        // sent.
        Host.idleFor(600);
        assertEquals("MARK", vehicle.lastText()); // the tiers are shown, not sent to the vehicle
        assertTrue(((CompoundButton) settings.findViewById(R.id.radio_inter)).isChecked());
        assertEquals(3, ((SeekBar) settings.findViewById(R.id.setting_seekbar_force)).getProgress());
        assertEquals(4, ((SeekBar) settings.findViewById(R.id.setting_seekbar_sudu)).getProgress());
        assertEquals(3, ((SeekBar) settings.findViewById(R.id.setting_seekbar_steering)).getProgress());

        // An F7 frame with low byte 0x20 selects the age 14 button and clears the age 5 one.
        vehicle.frame(0xF7, 0, 0x20);
        assertTrue(settings.findViewById(R.id.setting_age_14).isSelected());
        assertFalse(settings.findViewById(R.id.setting_age_5).isSelected());

        // An FA frame carrying 90 checks the fourth timer choice. OK then writes that choice back.
        vehicle.frame(0xFA, 90, 0);
        click(settings, R.id.setting_shut_time);
        AlertDialog timer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, timer.getListView().getCheckedItemPosition());
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("AABF5A05BB", vehicle.lastHex());
    }

    /** The lamp shows on at first, so the first tap in manual turns it off. */
    @Test
    public void lightsManualOnOffSentNowAndAgain() {
        LightActivity light = open(LightActivity.class);
        ImageView lamp = (ImageView) light.findViewById(R.id.light_open_close);
        assertEquals(R.mipmap.light_setting_open, shadowOf(lamp.getDrawable()).getCreatedFromResId());
        click(light, R.id.headlight_manual);
        // Entering manual mode writes the same frame as the age 14 button in
        // settingsUnitTierAndAge.
        assertEquals("AA9F1208BB", vehicle.lastHex());
        assertTrue(light.findViewById(R.id.headlight_manual).isSelected());
        for (String frame : new String[]{"AA3F000ABB", "AA3F0409BB"}) {
            click(light, R.id.light_open_close);
            assertEquals(frame, vehicle.lastHex());
            // Each on or off write is sent again: 200 ms after MARK, the same frame is the last
            // write once more.
            mark();
            Host.idleFor(200);
            assertEquals(frame, vehicle.lastHex());
        }
    }

    @Test
    public void lightsFollowF7() {
        LightActivity light = open(LightActivity.class);
        // F7 with 0x01, 0x10 selects manual, and 0, 0 selects auto; only one of the two buttons is
        // selected at a time.
        vehicle.frame(0xF7, 0x01, 0x10);
        assertTrue(light.findViewById(R.id.headlight_manual).isSelected());
        assertFalse(light.findViewById(R.id.headlight_auto).isSelected());
        vehicle.frame(0xF7, 0, 0);
        assertTrue(light.findViewById(R.id.headlight_auto).isSelected());
        assertFalse(light.findViewById(R.id.headlight_manual).isSelected());
    }

    @Test
    public void systemInfoAsksAndShowsVersions() {
        SystemInfoActivity info = open(SystemInfoActivity.class);
        // Opening the screen writes the same frame as the age 8 button. F9 with 12 and 34 then
        // shows as 1.2 and 3.4.
        assertEquals("AA9F0109BB", vehicle.lastHex());
        vehicle.frame(0xF9, 12, 34);
        assertEquals("1.2", text(info, R.id.setting_system_info_hard));
        assertEquals("3.4", text(info, R.id.setting_system_info_soft));
    }

    @Test
    public void selfCheckAsksAndShowsResults() {
        CheckInfoActivity check = open(CheckInfoActivity.class);
        // Opening the screen writes AA8F010ABB. A 6-byte F8 frame fills no result; the ten result
        // lines are filled by an 11-byte notification starting with AA.
        assertEquals("AA8F010ABB", vehicle.lastHex());
        vehicle.frame(0xF8, 1, 1);
        assertEquals("", text(check, R.id.resul2));
        vehicle.notify(new byte[]{(byte) 0xAA, 0x00, 0x01, 0x0A, 0x10, 0x21, 0, 0, 0, 0, 0});
        String ok = check.getString(R.string.check_ok);
        String[] expected = {ok, check.getString(R.string.check_problem), check.getString(R.string.check_no_data), ok,
                check.getString(R.string.check_problem), ok, ok, ok, ok, ok};
        int[] ids = {R.id.resul1, R.id.resul2, R.id.resul3, R.id.resul4, R.id.resul5, R.id.resul6, R.id.resul7,
                R.id.resul8, R.id.resul9, R.id.resul10};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(check, ids[i]));
        }
        // A problem result is drawn in red.
        assertEquals(Color.RED, ((TextView) check.findViewById(R.id.resul2)).getCurrentTextColor());
        vehicle.notify(new byte[]{(byte) 0xAA, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01});
        assertEquals(check.getString(R.string.check_problem), text(check, R.id.resul1));
        assertEquals(check.getString(R.string.check_problem), text(check, R.id.resul3));
    }
}
