/*
 * Shows the Bluetooth LE devices held by a shared service, scans as soon as it opens, and lets the
 * user pick a device to connect to. onCreate checks GPS and the location permission, initView
 * finds the views and registers a receiver for the service's connection and password broadcasts,
 * and initEvent wires the clicks, fills the list and starts the scan with a spinning indicator.
 * Tapping a row asks the service to connect, and the receiver redraws the list, asks for the
 * device password when told to, and closes the screen when the service reports the code accepted.
 * The receiver is unregistered in onDestroy only if initView got as far as registering it.
 */
package com.cn.belveto.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import com.cn.belveto.MyApplication;
import com.cn.belveto.R;

/**
 * 连接蓝牙界面
 */
public class DiscoverBlueActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private static final String TAG = "DiscoverBlueActivity";
	/**
	 * Guards most debug logging below; the Log.e calls in the password branches and the log in
	 * onCreate's version check run regardless.
	 */
	private static final boolean D = true;

	/**
	 * Request code sent with the enable-Bluetooth intent in init; onActivityResult only logs and
	 * does not check it.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	private BluetoothAdapter bluetoothAdapter;
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_NAME = "device_name";
	/**
	 * mImage_jiazai is the image that rotates with operatingAnim while a scan runs.
	 */
	private ImageView mImage_back, mImage_jiazai;
	private TextView mTextview_title, mTextview_scan;
	private ListView mListview;
	/**
	 * Taken from bleService in init the first time and kept afterwards; null until initEvent runs,
	 * and the receiver and row clicks use it without a null check.
	 */
	private BleDevicesAdapter adapter;
	/**
	 * Stays null when the device has no Bluetooth LE or no adapter, and onDestroy relies on that
	 * to know the receiver was never registered.
	 */
	private LFBluetootService bleService = null;
	private EditText passwordText;
	private String firstConnect;
	private boolean isConnectSelf = true;
	private Animation operatingAnim;
	/**
	 * Connecting panel shown after a row tap, hidden after 5 seconds, on a scan-button tap, on
	 * password cancel or when the code is accepted.
	 */
	private LinearLayout discover_connecting;

	private SharedPreferences preferences;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)
			Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_discover);
		MyApplication.addActivity(this);

		initGPS();

		// From API 23 a BLE scan only returns results once location permission is granted, so it
		// is requested at runtime; 18 is the code matched in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.i("onRequesultSDK_INT", "onRequestPermissionsResult");
			// 判断当前是否已经拥有了该权限
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// 向用户申请一个权限
				requestPermissions(
						new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
						18);

			}
		}

		// initEvent calls init, which needs bleService and bluetoothAdapter from initView, so this
		// order must stay.
		initView();
		// initView finishes the screen when there is no Bluetooth LE; nothing is set up for a scan then
		if (isFinishing()) {
			return;
		}
		initEvent();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Matches the request code 18 used in onCreate.
		switch (requestCode) {
			case 18:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				}
				break;
			default:
		}
	}

	/**
	 * 检测GPS是否打开
	 */
	private void initGPS() {
		// When the GPS provider is off, the dialog offers the location settings screen under
		// request code 0, whose result only reaches the logging in onActivityResult.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS是否正常启动
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(R.string.open_gps);

			dialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 返回开启GPS导航设置界面
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent, 0);
						}
					});

			dialog.setNeutralButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			dialog.show();
		}
	}

	/**
	 * 初始化数据
	 *
	 */
	private void initEvent() {

		mImage_back.setOnClickListener(this);
		mTextview_scan.setOnClickListener(this);
		mTextview_title.setText(R.string.select_koowheel);
		mListview.setOnItemClickListener(this);

		// init starts a scan, so the label and spinning indicator below are switched to the
		// scanning state to match.
		init();
		setXuanZhuan();

		/**
		 * 开始扫描动画
		 */
		mTextview_scan.setText(R.string.label_common_scanning);
		mImage_jiazai.setVisibility(View.VISIBLE);

		if (operatingAnim != null) {
			mImage_jiazai.startAnimation(operatingAnim);

		}

	}

	/**
	 * Loads the rotation from R.anim.bluetooth_jiazai and gives it a linear interpolator so it
	 * turns at a steady speed instead of easing in and out.
	 */
	private void setXuanZhuan() {
		operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.bluetooth_jiazai);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
	}

	/**
	 * 初始化view
	 *
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void initView() {
		mTextview_scan = (TextView) findViewById(R.id.top_action_tv);
		mImage_back = (ImageView) findViewById(R.id.top_action_back);
		mListview = (ListView) findViewById(R.id.listView);
		mTextview_title = (TextView) findViewById(R.id.top_action_title);
		mImage_jiazai = (ImageView) findViewById(R.id.top_action_jiazai);

		discover_connecting = (LinearLayout) findViewById(R.id.discover_connecting);

		preferences = MyApplication.preferences;

		// 检测蓝牙4.0
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
			// 检测蓝牙手机系统
			if (bluetoothAdapter == null) {
				Toast.makeText(this, R.string.error_bluetooth_not_supported,
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				bleService = LFBluetootService.getInstance();
				passwordText = new EditText(this);

				IntentFilter mBoundIntentFilter = new IntentFilter();
				mBoundIntentFilter
						.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				mBoundIntentFilter.addAction("LFBluetootService.ACTION_GATT_CONNECTED"); // 已连接
				mBoundIntentFilter.addAction("LFBluetootService.ACTION_GATT_DISCONNECTED");
				mBoundIntentFilter.addAction("LFBluetootService.ACTION_START_SCAN");
				mBoundIntentFilter.addAction("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
				mBoundIntentFilter
						.addAction("LFBluetootService.ACTION_BLE_REQUEST_PASSWORD");
				mBoundIntentFilter
						.addAction("LFBluetootService.ACTION_BLE_REQUEST_PASSWORD_AGAIN");
				mBoundIntentFilter
						.addAction("LFBluetootService.ACTION_BLE_CODE_OK");
				// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out while system ones
				// such as the bond-state change still arrive; the flag exists only from API 33,
				// hence the version check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(mReceiver, mBoundIntentFilter,
							Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(mReceiver, mBoundIntentFilter);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_action_back:
			finish();
			break;
		case R.id.top_action_tv:

			if (D)
				Log.i(TAG, "bleService.isScanning()+" + bleService.isScanning());
			// The button toggles: a running scan is stopped and the label reset, otherwise a scan
			// starts only if Bluetooth is on, else a toast asks the user to turn it on.
			if (bleService.isScanning()) {
				bleService.stopScan();
				mTextview_scan.setText(R.string.label_common_scan);
				mImage_jiazai.clearAnimation();
				mImage_jiazai.setVisibility(View.GONE);
			} else if (bluetoothAdapter.isEnabled()) {
				bleService.startScan();
				mTextview_scan.setText(R.string.label_common_scanning);
				mImage_jiazai.setVisibility(View.VISIBLE);

				if (operatingAnim != null) {
					mImage_jiazai.startAnimation(operatingAnim);// 开始动画

				}
			} else {
				Toast.makeText(DiscoverBlueActivity.this,
						R.string.label_warning_turn_on_bluetooth,
						Toast.LENGTH_SHORT).show();
			}

			// Hidden in all three cases, so a tap also dismisses a pending connecting panel.
			discover_connecting.setVisibility(View.INVISIBLE);

			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (D)
			Log.d(TAG, "onResume");
		// Redraws the rows on return to the screen; adapter is null only if initEvent never ran.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		if (D)
			Log.d(TAG, "onPause");
		super.onPause();
	}

	@SuppressLint("NewApi")
	private void init() {
		if (D)
			Log.d(TAG, "init");

		// The enable request is asynchronous, so startScan below runs at once whatever the user
		// answers.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		// clearButDevices receives the devices the system reports as GATT-connected, and
		// setContext hands the adapter this activity before the list is attached.
		if (adapter == null) {
			adapter = bleService.getBleDevicesAdapter();
			adapter.setContext(this);

			List<BluetoothDevice> list = bleService.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
			adapter.clearButDevices(list);

			mListview.setAdapter(adapter);
		}

				/* 默认自动扫描 */
				bleService.startScan();
	}

	/**
	 * isFirstTime false only switches the title to the error message; each call builds a new
	 * six-character EditText and dialog.
	 */
	public void requestPassword(boolean isFirstTime) {
		Resources resource = this.getResources();
		int titleID = R.string.bluetooth_alert_connect_password_size;

		if (!isFirstTime) {
			titleID = R.string.bluetooth_alert_connect_error1_message;
		}

		passwordText = new EditText(this);
		passwordText
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		new AlertDialog.Builder(this)
				.setTitle(resource.getText(titleID))
				.setView(passwordText)
				.setPositiveButton(resource.getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Empty input shows a toast and sends nothing; otherwise the code
								// is stored on the service and in preferences and sent as text, so
								// entering 1234 sends "CODE=1234".
								String code = passwordText.getText().toString();
								if (TextUtils.isEmpty(code)) {
									Toast.makeText(
											getApplicationContext(),
											"password can not be empty." + code,
											Toast.LENGTH_LONG).show();
								} else {
									LFBluetootService.getInstance().password = code;
									LFBluetootService.getInstance().sendString(
											"CODE=" + code);
									MyApplication.preferences.edit()
											.putString("", code).commit();
								}
							}
						})
				.setNegativeButton(resource.getText(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cancelling drops the current connection instead of leaving it
								// waiting for a password.
								bleService.disconnect(bleService
										.getConnectedAddress());
								discover_connecting.setVisibility(View.INVISIBLE);
							}
						}).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// bleService is set where the receiver is registered
		if (bleService != null) {
			unregisterReceiver(mReceiver);
		}

	}

	@SuppressLint("NewApi")
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (D)
				Log.i(TAG, "action=action=" + action);

			// Actions are compared by string; registered actions with no branch here, such as the
			// bond-state change, reach only the log above.
			if ("LFBluetootService.ACTION_GATT_CONNECTED".equals(action)) {

				if (D)
					Log.d(TAG, "LFBluetootService.ACTION_GATT_CONNECTED");

				adapter.notifyDataSetChanged();

			} else if ("LFBluetootService.ACTION_BLE_CODE_OK".equals(action)) {

				if (D)
					Log.i(TAG, "isConnectSelf=" + "ACTION_BLE_CODE_OK");

				// The accepted code ends the connect flow, so the panel is hidden and the screen
				// closes.
				discover_connecting.setVisibility(View.INVISIBLE);
				finish();

			} else if ("LFBluetootService.ACTION_GATT_DISCONNECTED".equals(action)) {

				if (D)
					Log.d(TAG, "LFBluetootService.ACTION_GATT_DISCONNECTED");
				// Clears the adapter's current address before the rows are redrawn.
				adapter.currentDeviceAddress = null;
				adapter.notifyDataSetChanged();

			} else if ("LFBluetootService.ACTION_DATA_AVAILABLE".equals(action)) {

				List<BluetoothDevice> list = bleService.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
				adapter.clearButDevices(list);
				adapter.notifyDataSetChanged();
			} else if ("LFBluetootService.ACTION_BLE_REQUEST_PASSWORD"
					.equals(action)) {// 蓝牙密码
				Log.e(TAG, "requestPassword");
				requestPassword(true);
			} else if ("LFBluetootService.ACTION_BLE_REQUEST_PASSWORD_AGAIN"
					.equals(action)) {
				Log.e(TAG, "requestPassword");
				// A wrong code shows the error toast, then the same password dialog again.
				Toast.makeText(DiscoverBlueActivity.this, getString(R.string.bluetooth_alert_connect_error1_message), Toast.LENGTH_SHORT).show();
				requestPassword(true);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// A row whose device comes back null is removed rather than connected.
		BluetoothDevice device = adapter.getDevice(position);
		if (device == null) {
			if (D)
				Log.d(TAG, "select no device");
			adapter.removeDevice(position);
			adapter.notifyDataSetChanged();

		} else {

			if (D)
				Log.d(TAG, "select " + device.getAddress() + device.getName());

			// 在这里连接
			if (!device.getAddress().equals(bleService.getConnectedAddress())) {
				bleService.connect(device.getAddress());
				isConnectSelf = false;

				if (D)
					Log.d(TAG,
							"selecting " + device.getAddress()
									+ device.getName());

				discover_connecting.setVisibility(View.VISIBLE);
				// The panel is hidden after 5000 ms whether or not the connection has finished by
				// then.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						discover_connecting.setVisibility(View.GONE);
					}
				}, 5000);

			} else {

				bleService.connect(device.getAddress());
				if (D)
					Log.e(TAG, "select a connected device "
							+ device.getAddress() + device.getName());
			}

		}
	}

}
