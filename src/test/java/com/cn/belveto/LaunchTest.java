/*
 * Drives the app through Host. Each test prepares the host, launches from the splash and inspects
 * the screen it lands on. After each test every screen built is closed, so no timer leaks into the
 * next test. With no stored first-launch flag the launch lands on the welcome screen. Once the
 * flag is false it lands on MainActivity. Tab checks go through assertShown, which counts the
 * fragments that are not hidden.
 */
package com.cn.belveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;

import com.cn.belveto.activity.FragmentMore;
import com.cn.belveto.activity.FragmentTracking;
import com.cn.belveto.activity.FragmentVehicle;
import com.cn.belveto.activity.MainActivity;
import com.cn.belveto.activity.SettingActivity;
import com.cn.belveto.activity.WelcomeIntroductionActivity;
import com.cn.belveto.core.DiscoverActivity;
import com.cn.belveto.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3 and 11: the splash's routing, the first launch, the main tabs, Back, the mode button. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @After
    public void closeScreens() {
        Host.closeScreens();
    }

    @Test
    public void launchRoutesByFirstLaunchThenTabsSwitchAndBackTwiceExits() throws Exception {
        // No first-launch flag is stored yet in this test's preferences, so the splash routes to
        // the welcome screen.
        Activity welcome = Host.launch();
        assertEquals(WelcomeIntroductionActivity.class, welcome.getClass());

        // a returning user, as the start example sets it up
        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_FIRST_LAUNCHING, false).commit();
        // commit writes synchronously, so this second launch already reads the flag as false.
        MainActivity main = (MainActivity) Host.launch();
        assertShown(main, FragmentVehicle.class);
        assertTrue(((RadioButton) main.findViewById(R.id.main_bottom_vehicle)).isChecked());

        // a tap checks the tab in the RadioGroup; its listener switches the fragments
        tap(main, R.id.main_bottom_more);
        assertShown(main, FragmentMore.class);
        tap(main, R.id.main_bottom_sport);
        assertShown(main, FragmentTracking.class);
        tap(main, R.id.main_bottom_vehicle);
        assertShown(main, FragmentVehicle.class);

        // The count is taken before the presses, so the later assertion checks exactly two new
        // toasts rather than an absolute number.
        int toasts = ShadowToast.shownToastCount();
        main.onBackPressed();
        assertEquals(main.getString(R.string.toast_exit), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // MainActivity times the presses by the wall clock
        // too late for the second press: the toast again
        main.onBackPressed();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // The welcome screen stays open until the exiting press. The final press finishes it as
        // well as main.
        assertFalse(welcome.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(welcome.isFinishing());
    }

    /** A recreated main screen (rotation, restore) keeps one fragment a tab, on the tab that was checked. */
    @Test
    public void recreatedMainScreenKeepsOneFragmentPerTab() {
        // setup runs create, start, postCreate, resume and visible in one call, leaving the
        // Vehicle tab shown.
        ActivityController<MainActivity> controller = Host.build(MainActivity.class, null).setup();
        tap(controller.get(), R.id.main_bottom_more);
        // recreate saves state, destroys the activity and builds a new one. The fragments restored
        // from state meet whatever the new onCreate adds.
        MainActivity main = controller.recreate().get();
        // Runs the fragment transactions posted during the rebuild before counting.
        Host.idle();
        // The expected two are Vehicle, shown first, and More, from the tap. Tracking was never
        // opened, so any duplicate from the restore would push the count above two.
        assertEquals(2, main.getSupportFragmentManager().getFragments().size());
        assertShown(main, FragmentMore.class);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // A fragment transaction commits on the main looper later, so idling is needed before the
        // fragments reflect the click.
        Host.idle();
    }

    /** Only the fragment of the checked tab is visible; the others are hidden or not yet added. */
    private static void assertShown(MainActivity main, Class<? extends Fragment> shown) {
        // Counting every visible fragment, rather than checking one, catches two tabs shown at
        // once.
        int visible = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                visible++;
                assertEquals(shown, f.getClass());
                // isShown also requires every parent to be visible, so a fragment that is not
                // hidden but sits in a hidden container fails here.
                assertTrue(f.getView().isShown());
            }
        }
        assertEquals(1, visible);
    }

    @Test
    public void welcomeRecordsFirstLaunchAndConnectsThenModeButtonOpensSettings() {
        Activity welcome = Host.launch();
        welcome.findViewById(R.id.welcome_start).performClick();
        // The default passed here is true, so reading false proves the click stored the flag.
        assertFalse(MyApplication.preferences.getBoolean(Constants.PREFERENCES_FIRST_LAUNCHING, true));
        assertTrue(welcome.isFinishing());
        assertEquals(DiscoverActivity.class, Host.follow(welcome).getClass());

        // The mode is stored before launching, so the main screen and then the settings screen
        // read the advanced mode.
        MyApplication.preferences.edit()
                .putString(Constants.PREFERENCE_MODE_SELECT, Constants.PREFERENCE_MODE_ADVANCED).commit();
        Activity main = Host.launch();
        assertEquals(MainActivity.class, main.getClass());
        main.findViewById(R.id.vehicle_mode).performClick();
        Activity setting = Host.follow(main);
        assertEquals(SettingActivity.class, setting.getClass());
        // Checking both radios shows the settings screen applied the stored mode rather than
        // leaving two states checked.
        assertTrue(((RadioButton) setting.findViewById(R.id.radio_advanced)).isChecked());
        assertFalse(((RadioButton) setting.findViewById(R.id.radio_beginner)).isChecked());
    }
}
