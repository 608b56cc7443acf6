/*
 * Tests finding a vehicle and giving its code on the two discovery screens, DiscoverBlueActivity
 * and DiscoverActivity, with Vehicle objects answering over Robolectric's Bluetooth shadows. Each
 * test creates its vehicles before the screen so the scan finds them, taps a list row, lets the
 * vehicle accept the GATT connection, and types into the code dialog through enter. The link's
 * state is read back from the service and from the BluetoothCore singleton. What the app wrote is
 * read from the vehicle's last written bytes. The Host.idleFor amounts give scans and delayed
 * writes time to happen before the assertions.
 */
package com.cn.belveto.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.cn.belveto.Host;
import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.Vehicle;
import com.cn.belveto.activity.MainActivity;
import com.cn.belveto.core.BluetoothCore;
import com.cn.belveto.core.DiscoverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Jobs 4 and 5: finding the vehicle and giving its code, on both discovery screens. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private static final String ONE = "AA:BB:CC:DD:EE:01";
    private static final String TWO = "AA:BB:CC:DD:EE:02";

    /**
     * Started and initialized in setUp; tests read the connected address from it.
     */
    private LFBluetootService service;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // what the app does at launch
        service = Robolectric.setupService(LFBluetootService.class);
        service.initialize();
    }

    @After
    public void closeScreens() {
        Host.closeScreens();
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.listView);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the code into the password dialog and presses OK. */
    private static void enter(AlertDialog dialog, String code) {
        // The dialog's custom view is the code field itself. After OK the looper is idled so the
        // resulting write or toast is already in place.
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * A singleton, so its state is the one the screens under test change.
     */
    private static BluetoothCore.BluetoothState state() {
        return BluetoothCore.getInstance().getBluetoothState();
    }

    @Test
    public void vehicleScreenListsTwoDevicesAndConnectsWithTheCode() {
        new Vehicle(ONE, "Ride one");
        Vehicle two = new Vehicle(TWO, "Ride two");
        Activity main = Host.build(MainActivity.class, null).setup().get();
        main.findViewById(R.id.bluetooth).performClick();
        Activity screen = Host.follow(main);
        assertTrue(screen instanceof DiscoverBlueActivity);
        // 100 ms lets both scan results reach the list.
        Host.idleFor(100);
        assertEquals(2, list(screen).getCount());
        assertTrue(Host.texts(list(screen)).containsAll(Arrays.asList("Ride one", "Ride two", TWO)));

        BleDevicesAdapter rows = (BleDevicesAdapter) list(screen).getAdapter();
        // Row order is not fixed, so the row holding vehicle two is picked: index 0 if its device
        // is first, otherwise 1.
        shadowOf(list(screen)).performItemClick(rows.getDevice(0).equals(two.device) ? 0 : 1);
        two.acceptConnection();
        AlertDialog first = dialog();
        enter(first, "123456");
        assertEquals("CODE=123456", two.lastText());

        // A refused code brings up a new dialog, not the first one again, and it is showing.
        two.reply("CODE_NG");
        AlertDialog again = dialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        enter(again, "654321");
        assertEquals("CODE=654321", two.lastText());

        two.reply("CODE_OK");
        // CODE_OK closes the screen and leaves the service connected to vehicle two.
        assertTrue(screen.isFinishing());
        assertEquals(TWO, service.getConnectedAddress());
    }

    /** An empty code is refused; tapping the connected vehicle asks again; Cancel disconnects. */
    @Test
    public void vehicleScreenRefusesAnEmptyCodeAndCancelDisconnects() {
        Vehicle one = new Vehicle(ONE, "Ride one");
        Activity screen = Host.build(DiscoverBlueActivity.class, null).setup().get();
        Host.idle();
        shadowOf(list(screen)).performItemClick(0);
        one.acceptConnection();
        // The last write before the dialog; an unchanged value afterwards shows that the empty
        // code wrote nothing.
        String before = one.lastHex();
        AlertDialog first = dialog();
        enter(first, "");
        assertEquals("password can not be empty.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, one.lastHex());
        assertEquals(ONE, service.getConnectedAddress());

        // Tapping the row of the vehicle that is already connected opens a fresh code dialog. No
        // acceptConnection is needed for the code to be written.
        shadowOf(list(screen)).performItemClick(0);
        Host.idle();
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
        enter(dialog(), "123456");
        assertEquals("CODE=123456", one.lastText());
        one.reply("CODE_NG");
        // Cancel after CODE_NG drops the link: there is no connected address, the GATT is closed,
        // and the screen stays open.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertNull(service.getConnectedAddress());
        assertTrue(shadowOf(one.gatt).isClosed());
        assertFalse(screen.isFinishing());
    }

    /** Without Bluetooth LE the vehicle screen says so and closes; nothing else runs. */
    @Test
    public void vehicleScreenClosesWithoutBluetoothLe() {
        // With the LE feature turned off before setup, the screen finishes during setup with the
        // not-supported toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ActivityController<DiscoverBlueActivity> controller = Host.build(DiscoverBlueActivity.class, null).setup();
        assertTrue(controller.get().isFinishing());
        assertEquals(controller.get().getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void firstConnectionStoresDeviceAndCodeThenOpensMain() {
        Vehicle one = new Vehicle(ONE, "Ride one");
        ActivityController<DiscoverActivity> controller = Host.build(DiscoverActivity.class, null).setup();
        Activity screen = controller.get();
        // 600 ms lets this screen's scan list the vehicle. The 150 ms after the connection lets
        // the dialog appear.
        Host.idleFor(600);
        assertEquals(1, list(screen).getCount());
        shadowOf(list(screen)).performItemClick(0);
        one.acceptConnection();
        Host.idleFor(150);
        enter(dialog(), "123456");
        assertEquals("CODE=123456", one.lastText());
        // 200 ms after the code, the screen also writes GETDEVID to the vehicle.
        Host.idleFor(200);
        assertEquals("GETDEVID", one.lastText());

        one.reply("CODE_OK");
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        Host.idleFor(2000); // the scan that was to resume 2 s after connecting
        assertFalse(BluetoothCore.getInstance().isScanning());
        // The address goes into the string set device_saved, and the code is stored under a key
        // equal to that address.
        assertEquals(Collections.singleton(ONE), MyApplication.preferences.getStringSet("device_saved", null));
        assertEquals("123456", MyApplication.preferences.getString(ONE, null));
        assertTrue(Host.follow(screen) instanceof MainActivity);
    }

    @Test
    public void storedDeviceGetsItsCodeWithoutAsking() {
        // A device saved as a first connection leaves it: the address in device_saved and the code
        // under the address key.
        MyApplication.preferences.edit().putStringSet("device_saved", Collections.singleton(ONE))
                .putString(ONE, "654321").commit();
        Vehicle one = new Vehicle(ONE, "Ride one");
        Activity screen = Host.build(DiscoverActivity.class, null).setup().get();
        Host.idleFor(600);
        shadowOf(list(screen)).performItemClick(0);
        one.acceptConnection();
        Host.idleFor(400);
        assertEquals("CODE=654321", one.lastText());
        // No AlertDialog was shown during this test; the stored code was written within 400 ms of
        // connecting.
        assertNull(dialog());
        one.reply("CODE_OK");
        assertTrue(Host.follow(screen) instanceof MainActivity);
    }

    /** Empty code: nothing sent, link dropped; a wrong code is asked again twice, then no more. */
    @Test
    public void firstConnectionCodeRules() {
        Vehicle one = new Vehicle(ONE, "Ride one");
        Activity screen = Host.build(DiscoverActivity.class, null).setup().get();
        Host.idleFor(600);
        shadowOf(list(screen)).performItemClick(0);
        one.acceptConnection();
        Host.idleFor(150);
        String before = one.lastHex();
        // On this screen an empty code writes nothing and ends the link, whereas the vehicle
        // screen keeps the link.
        enter(dialog(), "");
        assertEquals(before, one.lastHex());
        assertEquals(BluetoothCore.BluetoothState.Disconnected, state());

        shadowOf(list(screen)).performItemClick(0);
        one.acceptConnection();
        Host.idleFor(150);
        AlertDialog shown = dialog();
        // Three wrong codes on one link. After the first two there is an error toast and a new
        // showing dialog. After the third no new dialog comes and the last one is no longer
        // showing, while the screen stays open.
        for (String code : new String[]{"111111", "222222", "333333"}) {
            enter(shown, code);
            assertEquals("CODE=" + code, one.lastText());
            one.reply("CODE_NG");
            if (!code.equals("333333")) {
                assertEquals(screen.getString(R.string.error_passwd), ShadowToast.getTextOfLatestToast());
                assertNotSame(shown, dialog());
                shown = dialog();
                assertTrue(shown.isShowing());
            }
        }
        assertSame(shown, dialog());
        assertFalse(shown.isShowing());
        assertFalse(screen.isFinishing());
    }
}
