/*
 * Screens bind, call initialize() through the LocalBinder, then scan, connect and write through
 * this service, which hands every call to the BluetoothCore singleton. BluetoothCore calls this
 * listener on the main thread, so the shared BleDevicesAdapter is changed and notified there, as
 * the adapter requires. The flow is deviceConnected, then readyToUse, which turns replies on and
 * asks for the code. The screen sends the code with sendString, and the reply becomes
 * ACTION_BLE_CODE_OK or a request to try again. Broadcasts are limited to this app's package.
 */
package com.cn.belveto.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cn.belveto.core.BleDefinedUUID;
import com.cn.belveto.core.BluetoothCore;
import com.cn.belveto.core.BluetoothDeviceWrapper;
import com.cn.belveto.core.BluetoothEventListener;
import com.cn.belveto.core.HexUtility;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The vehicle link for the screens. The radio work is BluetoothCore's; this service listens to it
 * (so a connection made on either discovery screen counts) and turns its events into the
 * "LFBluetootService.ACTION_..." broadcasts the screens register. Replies CODE_OK and CODE_NG answer
 * a "CODE=" write; every other reply goes out as ACTION_DATA_AVAILABLE with its bytes.
 */
public class LFBluetootService extends Service implements BluetoothEventListener {
	private static final String TAG = "LFBluetootService";

	public static final String ACTION_GATT_CONNECTED = "LFBluetootService.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "LFBluetootService.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "LFBluetootService.ACTION_DATA_AVAILABLE";
	public static final String ACTION_BLE_REQUEST_PASSWORD = "LFBluetootService.ACTION_BLE_REQUEST_PASSWORD";
	public static final String ACTION_BLE_REQUEST_PASSWORD_AGAIN = "LFBluetootService.ACTION_BLE_REQUEST_PASSWORD_AGAIN";
	public static final String ACTION_BLE_CODE_OK = "LFBluetootService.ACTION_BLE_CODE_OK";
	public static final String ACTION_START_SCAN = "LFBluetootService.ACTION_START_SCAN";
	public static final String EXTRA_DATA = "LFBluetootService.EXTRA_DATA";

	/**
	 * Static handle for code that does not bind; null until onCreate has run.
	 */
	private static LFBluetootService instance;

	public BluetoothManager bluetoothManager;
	/** The code last typed for the vehicle. */
	public String password;

	private final IBinder binder = new LocalBinder();
	/**
	 * One adapter for the life of the service, shared with every screen that shows the scan list.
	 * It is filled from deviceFound, not from BluetoothCore's own device list.
	 */
	private final BleDevicesAdapter bleDevicesAdapter = new BleDevicesAdapter();

	/** The running service, or null before it is created. */
	public static LFBluetootService getInstance() {
		return instance;
	}

	public class LocalBinder extends Binder {
		public LFBluetootService getService() {
			return LFBluetootService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: if the system kills the process, the service is not recreated; it
		// comes back only when a screen binds and calls initialize() again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregistered first, so BluetoothCore stops calling a destroyed service.
		BluetoothCore.getInstance().removeBluetoothEventListener(this);
		// Cleared only while it still points to this object, so a newer service is not cleared by
		// an older one being destroyed.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * False when the phone has no Bluetooth adapter. Otherwise it listens to BluetoothCore and
	 * starts itself, so it outlives the screen that bound it.
	 */
	public boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		}
		// A phone without Bluetooth gives a null adapter.
		if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
			Log.e(TAG, "no Bluetooth adapter");
			return false;
		}
		// addBluetoothEventListener ignores a listener that is already added, so repeated
		// initialize() calls do not double the events.
		BluetoothCore.getInstance().initializeBluetooth(this).addBluetoothEventListener(this);
		try {
			// Started as well as bound, so unbinding alone does not destroy it. Background start
			// limits can throw IllegalStateException, which is only logged; the method still
			// returns true.
			startService(new Intent(this, LFBluetootService.class));
		} catch (IllegalStateException e) {
			Log.e(TAG, "not started", e);
		}
		return true;
	}

	public boolean isScanning() {
		return BluetoothCore.getInstance().isScanning();
	}

	/** Starts a fresh scan. */
	public void startScan() {
		BluetoothCore core = BluetoothCore.getInstance();
		// Stopping first makes the restart work even during a scan, because
		// BluetoothCore.startScan does nothing while scanning; the device list is emptied again.
		core.stopScan();
		core.startScan();
		// Sent whether or not the scan actually started, for example with Bluetooth off or no
		// scanner.
		broadcast(new Intent(ACTION_START_SCAN));
	}

	public void stopScan() {
		BluetoothCore.getInstance().stopScan();
	}

	public BleDevicesAdapter getBleDevicesAdapter() {
		return bleDevicesAdapter;
	}

	public boolean connect(String address) {
		BluetoothAdapter adapter = BluetoothCore.getInstance().getAdapter();
		// checkBluetoothAddress accepts only the upper-case colon form, such as
		// "00:11:22:AA:BB:CC"; anything else returns false without touching the connection.
		if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		// When this device is already connected, no new GATT connection is made; the broadcast
		// makes the screen ask for the code again.
		if (address.equals(getConnectedAddress())) {
			// already connected: the code is asked for again
			broadcast(new Intent(ACTION_BLE_REQUEST_PASSWORD));
			return true;
		}
		return BluetoothCore.getInstance().connect(adapter.getRemoteDevice(address));
	}

	/** Drops the connection to this address (null: whatever is connected or connecting). */
	public void disconnect(String address) {
		String connected = getConnectedAddress();
		// A null address, or no connected device, drops whatever is there, including a connection
		// still being set up. A different connected address leaves everything as it is.
		if (address == null || connected == null || address.equals(connected)) {
			BluetoothCore.getInstance().disConnectAndForget();
		}
	}

	/** Address of the connected device, or null. */
	public String getConnectedAddress() {
		BluetoothCore core = BluetoothCore.getInstance();
		BluetoothDeviceWrapper wrapper = core.getCurrentBluetoothDeviceWrapper();
		// Connecting and Disconnected give null, even when a current device is still remembered.
		if (wrapper == null || core.getBluetoothState() != BluetoothCore.BluetoothState.Connected) {
			return null;
		}
		return wrapper.getBluetoothDevice().getAddress();
	}

	/** Writes a command frame given as hex text ("AA0F010BBB") to the vehicle. */
	public boolean sendHexString(String hex) {
		byte[] bytes = HexUtility.toBytes(hex);
		// HexUtility.toBytes returns null for text it cannot read as hex, and then nothing is
		// written.
		if (bytes == null) {
			Log.e(TAG, "not hex: " + hex);
			return false;
		}
		// BluetoothCore queues the write; true means queued, not delivered.
		return BluetoothCore.getInstance().write(BleDefinedUUID.Service.DeviceService,
				BleDefinedUUID.Characteristic.UUID_DATA, bytes);
	}

	/** Writes text ("CODE=123456", "SN+name") to the vehicle. */
	public boolean sendString(String text) {
		return BluetoothCore.getInstance().sendData(BleDefinedUUID.Service.DeviceService,
				BleDefinedUUID.Characteristic.UUID_DATA, text);
	}

	private void broadcast(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	@Override
	public void deviceFound(BluetoothDevice device, int rssi, byte[] scanRecordContent) {
		bleDevicesAdapter.addDevice(device, rssi);
		bleDevicesAdapter.notifyDataSetChanged();
	}

	@Override
	public void deviceCleared() {
		List<BluetoothDevice> keep = new ArrayList<BluetoothDevice>();
		BluetoothDeviceWrapper wrapper = BluetoothCore.getInstance().getCurrentBluetoothDeviceWrapper();
		// The connected device survives the clearing, so its row and check mark stay.
		if (wrapper != null && wrapper.isConnected()) {
			keep.add(wrapper.getBluetoothDevice());
		}
		bleDevicesAdapter.clearButDevices(keep);
		bleDevicesAdapter.notifyDataSetChanged();
	}

	@Override
	public void connectingToDevice(BluetoothDevice device) {
		Log.d(TAG, "connecting to " + device.getAddress());
	}

	@Override
	public void deviceConnected(BluetoothGatt gatt, BluetoothDevice device) {
		// The check mark is set before the screens hear of the connection.
		bleDevicesAdapter.currentDeviceAddress = device.getAddress();
		bleDevicesAdapter.notifyDataSetChanged();
		broadcast(new Intent(ACTION_GATT_CONNECTED));
	}

	@Override
	public void deviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
		bleDevicesAdapter.currentDeviceAddress = null;
		bleDevicesAdapter.notifyDataSetChanged();
		broadcast(new Intent(ACTION_GATT_DISCONNECTED));
	}

	/** Services found: replies are turned on, and the connection waits for its code. */
	@Override
	public void readyToUse(BluetoothGatt gatt) {
		// Turns on notifications of UUID_CONFIG so the vehicle's replies arrive through
		// receivedNewValueForCharacteristic; writes go to UUID_DATA.
		BluetoothCore.getInstance().setNotificationForCharacteristic(BleDefinedUUID.Service.DeviceService,
				BleDefinedUUID.Characteristic.UUID_CONFIG, true);
		broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
		// Asked only after services are found, because before that BluetoothCore finds no
		// characteristic and refuses writes.
		broadcast(new Intent(ACTION_BLE_REQUEST_PASSWORD));
	}

	@Override
	public void receivedNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, String hexValue, int location, byte[] allValue, String serviceUUID, int status) {
		// Decoded as UTF-8 and trimmed, so "CODE_OK" followed by a line break still matches; the
		// hex text is only for the log.
		String text = new String(allValue, Charset.forName("UTF-8")).trim();
		Log.d(TAG, "received " + hexValue);
		if ("CODE_NG".equals(text)) {
			broadcast(new Intent(ACTION_BLE_REQUEST_PASSWORD_AGAIN));
		} else if ("CODE_OK".equals(text)) {
			broadcast(new Intent(ACTION_BLE_CODE_OK));
		} else {
			// The raw bytes, not the decoded text, go in the extra, so binary frames arrive
			// intact.
			broadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, allValue));
		}
	}

	@Override
	public void gotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic) {
	}

	@Override
	public void completeToWrite(boolean success, BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, String value) {
		Log.d(TAG, "written " + value + (success ? "" : " (failed)"));
	}

	@Override
	public void newRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi) {
	}
}
