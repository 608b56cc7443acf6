/*
 * Lets the user pick a nearby Bluetooth LE device from a scanned list, connect to it and unlock it
 * with a numeric password of up to six digits, then opens MainActivity. Scanning and connecting
 * are handed to the BluetoothCore singleton, which calls back into this activity as a
 * BluetoothEventListener and DiscoverInterface. Each callback refreshes the list adapter, which
 * reads the device list straight from BluetoothCore. After a connection, notifications on the
 * config characteristic are enabled, and then either a stored password is sent or a dialog asks
 * for one; the device answers CODE_OK or CODE_NG on that characteristic. Accepted addresses and
 * their passwords are kept in shared preferences, so later connections send the password without
 * asking.
 */
package com.cn.belveto.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.activity.MainActivity;
import com.cn.belveto.utils.Constants;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Screen that drives scanning, connecting and the password exchange. It listens to BluetoothCore
 * events, handles row clicks and toolbar clicks, and receives list refresh requests through
 * DiscoverInterface.
 */
public class DiscoverActivity extends Activity implements BluetoothEventListener, AdapterView.OnItemClickListener, View.OnClickListener, DiscoverInterface{

    private static final String TAG = "DiscoverBlueActivity";
    /**
     * Delay in milliseconds between a connect or readyToUse event and enabling notifications plus
     * starting the password step.
     */
    private static final int SET_NOTIFICATION_TIME_INTERVAL = 100;
    private BluetoothCore bluetoothCore;
    private DeviceListAdapter deviceListAdapter;
    /**
     * Created anew in every onResume and cancelled in onPause and onDestroy, because a cancelled
     * java.util.Timer cannot take new tasks.
     */
    private Timer timer;
    /**
     * True between startScan and stopScan. It drives the toggle text of the scan button and the
     * periodic "no devices" hint.
     */
    private boolean scanning;
    private Handler mScanTimerHandler;
    private Handler mStartHandler;
    private ListView mListview;
    private TextView mTextview_scan;
    private TextView mTextview_title;
    private ImageView mImage_back;
    private ImageView mImage_jiazai;
    private LinearLayout ll_connecting;
    private Animation operatingAnim;
    /**
     * True from onStart/onResume until onPause. Delayed runnables check it so they do not scan or
     * prompt after the screen has been left.
     */
    private boolean isCurrent;
    /**
     * Set once the device answers CODE_OK or the six-byte frame, and cleared on CODE_NG or
     * disconnect. The adapter shows the check mark only while it is true.
     */
    private boolean isConnect;
    /**
     * Addresses whose password was accepted before; the password itself is stored in preferences
     * under the address as key.
     */
    private Set<String> savedDevices;
    private SharedPreferences.Editor preferencesEditor;
    private SharedPreferences preferences;
    /**
     * isClick records that the OK button of the password dialog was pressed, which CODE_NG needs
     * before it prompts again. onceShow stops connect and readyToUse from both opening the dialog
     * for one connection.
     */
    private boolean isClick, sendRC, onceShow;
    private InputMethodManager imm;
    /**
     * Last password typed in the dialog. It is written to preferences under the device address
     * when CODE_OK arrives for an unsaved device.
     */
    private String value_psw;
    /**
     * Count of CODE_NG replies since the dialog was first shown, kept between 0 and 3.
     */
    private int count_i;
    /**
     * Password dialog now on screen, if any, so a new one can replace it.
     */
    private AlertDialog mCurrentDlg;
    private static int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 123;
    /**
     * Ensures the success toast and the jump to MainActivity happen only once per activity
     * instance.
     */
    private boolean toasted;
    /**
     * Created on the main thread, so its messages run there; the timer thread and dialog buttons
     * use it for UI work.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 0 comes from the five-second timer when scanning has found nothing yet.
                case 0:
                    Toast.makeText(DiscoverActivity.this, R.string.search_koowheel, Toast.LENGTH_SHORT).show();
                    break;
                // Message 1 toggles the soft keyboard; it is sent when the password dialog opens
                // and again when a button closes it.
                case 1:
                    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
                    break;


            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        // Keeps the screen on while scanning and connecting, so the process is not cut short by
        // the display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // BLE scan results need location permission on newer Android versions, so the whole set of
        // permissions is requested when coarse location is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                                Manifest.permission.GET_TASKS, Manifest.permission.WRITE_EXTERNAL_STORAGE,  Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            }
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH);

        }
        // initView must run first, since it creates bluetoothCore and finds the views that
        // initEvent wires up.
        initView();
        initEvent();
    }

    /**
     * Registers the click and refresh listeners, then restarts scanning by stopping any running
     * scan before starting a new one.
     */
    private void initEvent() {
        mImage_back.setOnClickListener(this);
        mTextview_scan.setOnClickListener(this);
        mTextview_title.setText(R.string.select_koowheel);
        bluetoothCore.setOnFreshListener(this);
        mListview.setOnItemClickListener(this);
        bluetoothCore.stopScan();
        bluetoothCore.startScan();
    }

    /**
     * Gets the shared BluetoothCore on first use, registers this screen as a listener, finds the
     * views, loads the saved device addresses and tells BluetoothCore that the discover screen is
     * in front.
     */
    private void initView() {
        if (bluetoothCore == null) {
            bluetoothCore = BluetoothCore.getInstance().initializeBluetooth(this);
            bluetoothCore.addBluetoothEventListener(this);
            Log.e("-------","starScan");
        }
        // ApplicationDelegate receives this activity for its own set-up.
        ApplicationDelegate.getInstance().initialize(this);
        deviceListAdapter = new DeviceListAdapter(this);
        mTextview_scan = (TextView) findViewById(R.id.top_action_tv);
        mImage_back = (ImageView) findViewById(R.id.top_action_back);
        mListview = (ListView) findViewById(R.id.listView);
        ll_connecting = (LinearLayout) findViewById(R.id.discover_connecting);
        mTextview_title = (TextView) findViewById(R.id.top_action_title);
        mImage_jiazai = (ImageView) findViewById(R.id.top_action_jiazai);
        mScanTimerHandler = new Handler();
        mStartHandler = new Handler();
        preferences = MyApplication.preferences;
        savedDevices = new HashSet<String>();
        // When nothing has been saved yet, the new empty set is used. A copy is kept, as the set
        // preferences return must not be changed.
        savedDevices = new HashSet<String>(preferences.getStringSet("device_saved", savedDevices));
        // Lets BluetoothCore know which screen is in front, through its BackgroundState value.
        bluetoothCore.setBackground(BluetoothCore.BackgroundState.Back_Discover);
        preferencesEditor = preferences.edit();
        mListview.setAdapter(deviceListAdapter);
        setXuanZhuan();
    }

    /**
     * Loads the rotation animation for the loading icon; the linear interpolator keeps the spin at
     * a steady speed instead of easing in and out.
     */
    private void setXuanZhuan() {
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.bluetooth_jiazai);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
    }

    /**
     * Sets isCurrent and rebuilds the BluetoothCore link if it was lost, then schedules a scan.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName());
        isCurrent = true;
        if (bluetoothCore == null) {
            bluetoothCore = BluetoothCore.getInstance().initializeBluetooth(this);
            bluetoothCore.addBluetoothEventListener(this);
            Log.e("-------","starScan");
        }
        // The first scan starts 500 ms after onStart, unless the screen was left meanwhile. onResume
        // also calls startScan right away.
        mScanTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isCurrent) {
                    startScan();
                }
            }
        }, 500);
    }

    /**
     * Marks the screen as left, stops the hint timer and stops scanning, so nothing keeps scanning
     * in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName());

        isCurrent = false;
        deviceListAdapter.notifyDataSetChanged();
        timer.cancel();
        stopScan();
    }

    /**
     * Restarts scanning and a hint timer that first runs after 5 s and then every 5 s.
     */
    @Override
    protected void onResume() {
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onResume();
        isCurrent = true;
        deviceListAdapter.notifyDataSetChanged();
        startScan();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so the toast is sent through mHandler to the main
                // thread. Example: scanning for 10 s with an empty device list gives two hint
                // toasts.
                if (scanning && bluetoothCore.getDevices().size() == 0) {
                    mHandler.sendEmptyMessage(0);
                }
            }
        }, 5000, 5000);
    }

    /**
     * Removes both listeners, so the BluetoothCore singleton stops calling back into a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onDestroy();
        deviceListAdapter.notifyDataSetChanged();
        bluetoothCore.removeBluetoothEventListener(this);
        bluetoothCore.setOnFreshListener(null);
        timer.cancel();
    }

    /**
     * A new scan result only needs a list refresh, because the adapter reads the devices straight
     * from BluetoothCore.
     */
    @Override
    public void deviceFound(BluetoothDevice device, int rssi, byte[] record) {
        deviceListAdapter.notifyDataSetChanged();
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName());

    }

    @Override
    public void deviceCleared() {
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the "connecting" panel and stops scanning while a connection is being set up.
     */
    @Override
    public void connectingToDevice(BluetoothDevice device) {
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName() + "--" + device.getName());

        deviceListAdapter.notifyDataSetChanged();
        ll_connecting.setVisibility(View.VISIBLE);
        stopScan();
    }

    /**
     * Hides the connecting panel and, after SET_NOTIFICATION_TIME_INTERVAL ms, starts the password
     * step if the link is still up. readyToUse runs the same steps, and onceShow keeps the dialog
     * from opening twice.
     */
    @Override
    public void deviceConnected(final BluetoothGatt gatt, final BluetoothDevice device) {
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName() + "--" + device.getName());

        ll_connecting.setVisibility(View.GONE);
        deviceListAdapter.notifyDataSetChanged();
        bluetoothCore.stopScan();
        mScanTimerHandler.postDelayed(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                // The connection may have dropped during the delay, so nothing is done unless
                // BluetoothCore still reports Connected.
                if (bluetoothCore.getBluetoothState() == BluetoothCore.BluetoothState.Connected) {
                    // Enables notifications on the config characteristic, where
                    // receivedNewValueForCharacteristic looks for the CODE_OK or CODE_NG reply.
                    bluetoothCore.setNotificationForCharacteristic(BleDefinedUUID.Service.DeviceService, BleDefinedUUID.Characteristic.UUID_CONFIG, true);
                    if (isCurrent) {
                        // A known address gets its stored password sent 200 ms later without a
                        // prompt; preferences give "" when none is stored under that address.
                        if (savedDevices.contains(gatt.getDevice().getAddress())) {
                            final String device_save = preferences.getString(gatt.getDevice().getAddress(), "");
                            mScanTimerHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bluetoothCore.sendData(BleDefinedUUID.Service.DeviceService, BleDefinedUUID.Characteristic.UUID_DATA, "CODE=" + device_save);
                                    deviceListAdapter.notifyDataSetChanged();
                                }
                            }, 200);
                        } else {
                            // Shows the dialog only once per connection attempt and restarts the
                            // wrong-password count from 0.
                            if (!onceShow) {
                                onceShow = true;
                                showBleSettingDlg();
                                count_i = 0;
                            }
                        }
                    }
                }

            }
        }, SET_NOTIFICATION_TIME_INTERVAL);

        // Scanning resumes 2 s after a connection, so the list keeps updating while the password
        // exchange goes on; not once the screen has been left.
        mScanTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {


                if (isCurrent) {
                    startScan();
                }
            }
        }, 2000);

    }

    /**
     * Clears the accepted state so the adapter hides the check mark.
     */
    @Override
    public void deviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName() + "--" + device.getName());
        isConnect = false;
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Same password step as deviceConnected, run again when BluetoothCore reports the link ready,
     * after the same 100 ms delay.
     */
    @Override
    public void readyToUse(final BluetoothGatt gatt) {
        Log.e("Discover","readytoUse");
        mScanTimerHandler.postDelayed(new Runnable() {
            // Holds the stored password so the inner runnable, which runs 200 ms later, can send
            // it.
            private String device_save;

            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (bluetoothCore.getBluetoothState() == BluetoothCore.BluetoothState.Connected) {
                    bluetoothCore.setNotificationForCharacteristic(BleDefinedUUID.Service.DeviceService, BleDefinedUUID.Characteristic.UUID_CONFIG, true);
                    if (isCurrent) {
                        if (savedDevices.contains(gatt.getDevice().getAddress())) {
                            device_save = preferences.getString(gatt.getDevice().getAddress(), "");
                            Log.d("Discover","device_save" + gatt.getDevice().toString());
                            mScanTimerHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bluetoothCore.sendData(BleDefinedUUID.Service.DeviceService, BleDefinedUUID.Characteristic.UUID_DATA, "CODE=" + device_save);
                                }
                            }, 200);
                        } else {
                            if (!onceShow) {
                                onceShow = true;
                                showBleSettingDlg();
                                count_i = 0;
                            }
                        }
                    }
                }
            }
        }, SET_NOTIFICATION_TIME_INTERVAL);
    }

    @Override
    public void gotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Handles replies on the config characteristic: CODE_OK accepts the password, CODE_NG rejects
     * it, and a six-byte frame marks the device as connected. Other characteristics are ignored.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void receivedNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic ch, String strValue, int intValue, byte[] rawValue, String timestamp, int eventSource) {
        Log.e("DISRE",HexUtility.printHEX(rawValue));
        UUID uuid = ch.getUuid();
        if (uuid.equals(BleDefinedUUID.Characteristic.UUID_CONFIG)) {

            // The raw bytes are decoded with the platform default charset before being compared
            // with the reply words.
            String code_ok = new String(rawValue);
            Log.d("xch", "code_ok===========" + code_ok);
            if (code_ok.equals("CODE_OK")) {
                isConnect = true;
                deviceListAdapter.notifyDataSetChanged();
                Log.d("xch", "device.toString()" + device.toString());
                // On the first CODE_OK this screen marks the state Connected, opens MainActivity
                // on top of a cleared task stack and closes itself. It also records that the first
                // connection is done.
                if (toasted == false) {
                    Toast.makeText(this, R.string.toast_conect_success, Toast.LENGTH_SHORT).show();
                    bluetoothCore.setBluetoothState(BluetoothCore.BluetoothState.Connected);
                    toasted = true;
                    startActivity(new Intent(DiscoverActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    // finish only schedules the close, so this write and the saving of the device
                    // below still run.
                    preferencesEditor.putBoolean(Constants.PREFERENCES_FIRST_CONNECT, false).commit();
                }
                Log.d("xch", "device.toString()" + bluetoothCore.getSavedDevices());
                // Saves a newly accepted device: BluetoothCore's saved list is merged into
                // savedDevices, and the set plus the password (keyed by address) are committed to
                // preferences.
                if (!savedDevices.contains(device.getAddress())) {
                    Log.i("savedDevices", "" + savedDevices);
                    bluetoothCore.addDevice(device.getAddress());
                    Log.i("device.tostring", device.toString());
                    savedDevices.addAll(bluetoothCore.getSavedDevices());
                    preferencesEditor = preferences.edit();
                    preferencesEditor.putStringSet("device_saved", savedDevices);
                    preferencesEditor.putString(gatt.getDevice().getAddress(), value_psw);
                    preferencesEditor.commit();
                }

            } else if (code_ok.equals("CODE_NG")) {
                Log.e("receive","CODE_NG");
                isConnect = false;
                deviceListAdapter.notifyDataSetChanged();
                // Counts failures with a ceiling of 3. Example: the first CODE_NG after the dialog
                // opened moves count_i from 0 to 1, and the dialog is shown again only if the user
                // had pressed OK.
                count_i++;
                if (count_i > 3) {
                    count_i = 3;
                }

                if (count_i == 0) {
                    showBleSettingDlg();
                    Toast.makeText(getApplicationContext(), R.string.error_passwd, Toast.LENGTH_SHORT).show();
                } else if (count_i == 1 && isClick == true) {
                    isClick = false;
                    showBleSettingDlg();
                    Toast.makeText(getApplicationContext(), R.string.error_passwd, Toast.LENGTH_SHORT).show();
                } else if (count_i == 2 && isClick == true) {
                    isClick = false;
                    showBleSettingDlg();
                    Toast.makeText(getApplicationContext(), R.string.error_passwd, Toast.LENGTH_SHORT).show();
                } else if (count_i == 3 && isClick == true) {
                    isClick = false;
                    deviceListAdapter.notifyDataSetChanged();
                    count_i = 0;
                    onceShow = false;
                }
                // After any rejection the current device is marked as not connected, which hides
                // its check mark.
                bluetoothCore.getCurrentBluetoothDeviceWrapper().setConnected(false);
            }
            // A six-byte value that starts with 0xaa and ends with 0xbb is also taken as a
            // connected device.
            if (rawValue.length == 6 && (rawValue[0] & 0xFF) == 0xaa && (rawValue[5] & 0xFF) == 0xbb) {
                isConnect = true;
                deviceListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Dialog that can open the system Bluetooth settings or continue straight to MainActivity.
     */
    private void showBlueMusicSetting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Pair to \"Jetson\" in the Bluetooth settings to connect to your V6 speaker.");

        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        });
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(DiscoverActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void completeToWrite(boolean result, BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic ch, String description) {

    }

    @Override
    public void newRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi) {

    }

    /**
     * Starts the BluetoothCore scan, sets the button text to "scanning" and spins the loading icon
     * if its animation has loaded.
     */
    private void startScan() {
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName());
        bluetoothCore.startScan();
        deviceListAdapter.notifyDataSetChanged();
        scanning = true;
        mTextview_scan.setText(R.string.label_common_scanning);
        mImage_jiazai.setVisibility(View.VISIBLE);
        if (operatingAnim != null) {
            mImage_jiazai.startAnimation(operatingAnim);
        }
    }

    /**
     * Stops the scan and returns the button and loading icon to their idle state.
     */
    private void stopScan() {
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName());
        bluetoothCore.stopScan();
        scanning = false;
        mTextview_scan.setText(R.string.label_common_scan);
        mImage_jiazai.clearAnimation();
        mImage_jiazai.setVisibility(View.GONE);
    }

    /**
     * Leaves the screen with scanning stopped and the button reset.
     */
    @Override
    public void onBackPressed() {
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName());
        bluetoothCore.stopScan();
        scanning = true;
        mTextview_scan.setText(R.string.label_common_scan);
        stopScan();
        finish();
        super.onBackPressed();
    }

    /**
     * Connects to the clicked row unless it is already connected, first dropping any other live
     * connection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName());
        stopScan();
        deviceListAdapter.notifyDataSetChanged();
        final BluetoothDeviceWrapper deviceWrapper = (BluetoothDeviceWrapper) parent.getItemAtPosition(position);
        Log.d(TAG, "isConnected====" + deviceWrapper.isConnected());
        Log.d(TAG, "isConnected====" + deviceWrapper);
        Log.e(TAG,"LF--isConnected====" + deviceWrapper.isConnected() + "--" + deviceWrapper.getBluetoothDevice().getName());
        if (deviceWrapper.isConnected() == false) {
            if (bluetoothCore.getBluetoothState() == BluetoothCore.BluetoothState.Connected) {
                bluetoothCore.disConnect();
            }
            // The list position is also the index into BluetoothCore's device list, because the
            // adapter reads rows from that same list.
            bluetoothCore.connect(position);
            // Opens the password dialog only if the connection already reports Connected;
            // otherwise the connect callbacks open it later.
            showBleSettingDlg();
        }
    }

    /**
     * Handles the back arrow and the scan toggle in the top bar.
     */
    @Override
    public void onClick(View view) {
        Log.e(TAG,"LF--" + Thread.currentThread().getStackTrace()[2].getMethodName());
        switch (view.getId()) {
            case R.id.top_action_back:
                stopScan();
                finish();
                break;
            case R.id.top_action_tv:
                if (scanning) {
                    stopScan();
                } else {

                    // Scanning only starts with the Bluetooth adapter switched on; otherwise the
                    // user is told to turn it on.
                    if (bluetoothCore.getAdapter().isEnabled()) {
                        startScan();
                    } else {
                        Toast.makeText(this, R.string.label_warning_turn_on_bluetooth, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }



    /**
     * Caches the row's child views in the row's tag, so getView does not call findViewById again
     * for reused rows.
     */
    public static class ViewHolder {
        public TextView deviceAddress;
        public TextView deviceName;
        public TextView deviceRssi;
        public TextView scanResult;
        public ImageView imgCheck;
    }

    /**
     * Adapter that keeps no copy of its own: count, items and views all come from
     * bluetoothCore.getDevices() each time they are asked for.
     */
    class DeviceListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        DeviceListAdapter(final Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return bluetoothCore.getDevices().size();
        }

        @Override
        public Object getItem(final int i) {
            return bluetoothCore.getDevices().get(i);
        }

        @Override
        public long getItemId(final int i) {
            // Uses the position as the id, since the rows have no stable id of their own.
            return i;
        }

        @Override
        public View getView(final int i, View view, final ViewGroup viewGroup) {
            // Reuse existing view before inflating
            final ViewHolder viewHolder;

            if (view == null) {
                // Inflates with no parent, so the row does not get layout parameters from the
                // ListView.
                view = inflater.inflate(R.layout.item_bluetooth_device, null);

                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                viewHolder.deviceRssi = (TextView) view.findViewById(R.id.device_rssi);
                viewHolder.scanResult = (TextView) view.findViewById(R.id.scan_result);
                viewHolder.imgCheck = (ImageView) view.findViewById(R.id.img_check);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDeviceWrapper deviceWrapper = bluetoothCore.getDevices().get(i);
            final String deviceName;
            // Prefers the wrapper's alias and falls back to the name the Bluetooth device reports.
            if (deviceWrapper.getAlias() == null) {
                deviceName = deviceWrapper.getBluetoothDevice().getName();
            } else {
                deviceName = deviceWrapper.getAlias();
            }

            Log.d(TAG, "deviceWrapper.isConnected()==" + deviceWrapper);

            // The check mark needs both the device's own connected flag and an accepted password;
            // either one alone hides it.
            if (deviceWrapper.isConnected()) {
                if (isConnect) {
                    viewHolder.imgCheck.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.imgCheck.setVisibility(View.GONE);
                }

            } else {
                viewHolder.imgCheck.setVisibility(View.GONE);
            }
            // A null or empty name is shown as "unknown device".
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText(R.string.unknown_device);
            viewHolder.deviceAddress.setText(deviceWrapper.getBluetoothDevice().getAddress());
            Log.i(TAG, "deviceWrapper.getBluetoothDevice().getAddress()=" + deviceWrapper.getBluetoothDevice().getAddress());
            return view;
        }
    }

    /**
     * Replaces any open password dialog with a new one, but only while BluetoothCore reports
     * Connected.
     */
    private void showBleSettingDlg() {
        // Dismissing the old dialog first keeps no more than one password dialog on screen.
        if (mCurrentDlg != null) {
            mCurrentDlg.dismiss();
        }
        if (BluetoothCore.getInstance().getBluetoothState() == BluetoothCore.BluetoothState.Connected) {
            final EditText editValue = new EditText(this);
            editValue.setHint("password");
            editValue.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The field accepts only the digits 0–9 and asks for a numeric keyboard.
            editValue.setKeyListener(new NumberKeyListener() {
                public int getInputType() {
                    return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                }

                protected char[] getAcceptedChars() {
                    String acceptedString = "0123456789";
                    char acceptedChars[] = new char[acceptedString.length()];
                    acceptedString.getChars(0, acceptedString.length(), acceptedChars, 0);
                    return acceptedChars;
                }
            });

            // Caps the password at 6 counted characters and shows passwd_length_tip when input
            // would go past that.
            lengthFilter(getApplicationContext(), editValue, 6, R.string.passwd_length_tip);

            mCurrentDlg = new AlertDialog.Builder(this)
                    .setMessage(R.string.blt_set_repassword)
                    .setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setView(editValue)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel drops the connection, forgets the device, resets the retry state
                        // and toggles the keyboard away.
                        public void onClick(DialogInterface dialog, int which) {
                            bluetoothCore.disConnectAndForget();
                            deviceListAdapter.notifyDataSetChanged();
                            count_i = 0;
                            onceShow = false;
                            dialog.dismiss();
                            mHandler.sendEmptyMessage(1);
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing OK sets isClick, which the CODE_NG branch needs before it
                            // shows the dialog again.
                            isClick = true;
                            value_psw = editValue.getText().toString().trim();
                            // An empty password is treated like Cancel, plus a warning toast.
                            if (value_psw.isEmpty()) {
                                onceShow = false;
                                mHandler.sendEmptyMessage(1);
                                Toast.makeText(getApplicationContext(), R.string.empty_passwd, Toast.LENGTH_LONG).show();
                                bluetoothCore.disConnectAndForget();
                                deviceListAdapter.notifyDataSetChanged();
                            } else {
                                mHandler.sendEmptyMessage(1);
                                // Sends "CODE=" plus the password to the data characteristic, then
                                // "GETDEVID" 200 ms later; the reply is expected on the config
                                // characteristic.
                                bluetoothCore.sendData(BleDefinedUUID.Service.DeviceService, BleDefinedUUID.Characteristic.UUID_DATA, "CODE=" + value_psw);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        bluetoothCore.sendData(BleDefinedUUID.Service.DeviceService, BleDefinedUUID.Characteristic.UUID_DATA, "GETDEVID");
                                        Log.e(TAG,"发送车辆信息..........");
                                    }
                                }, 200);
                                Log.e("Sen", "password sent");
                                dialog.dismiss();

                            }
                        }
                    }).create();

            // Only the buttons or the back key can close it, so a stray touch does not skip the
            // password step.
            mCurrentDlg.setCanceledOnTouchOutside(false);
            mCurrentDlg.show();
            // Toggles the soft keyboard so the user can type straight away.
            mHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Puts one filter on editText that counts characters with getCharacterNum and rejects any
     * insertion that would go past max_length, showing err_msg as a toast.
     */
    public static void lengthFilter(final Context context, EditText editText, final int max_length, final int err_msg) {
        InputFilter[] filters = new InputFilter[]{
                new InputFilter.LengthFilter(max_length) {

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        int destLen = getCharacterNum(dest
                                .toString());
                        int sourceLen = getCharacterNum(source
                                .toString());
                        // The whole current text plus the whole insertion is measured. Example:
                        // max_length 6, current "12345" counts 5 and inserting "67" adds 2, so 7 >
                        // 6 and the insertion is refused.
                        if (destLen + sourceLen > max_length) {
                            Toast.makeText(context,
                                    err_msg, Toast.LENGTH_SHORT).show();
                            // Returning "" drops the whole inserted text instead of cutting it to
                            // fit.
                            return  "";
                        }
                        return source;
                    }
                }
        };
        editText.setFilters(filters);
    }

    /**
     * Length in which each character found by getChineseNum counts twice; null or "" gives 0.
     * Example: "ab" gives 2, while "a" plus one CJK character gives 2 + 1 = 3.
     */
    public static int getCharacterNum(final String content) {
        if (null == content || "".equals(content)) {
            return 0;
        }
        return (content.length() + getChineseNum(content));
    }

    /**
     * Counts the characters that change when cast to byte and back to char.
     */
    public static int getChineseNum(final String s) {
        int num = 0;
        final char[] myChar = s.toCharArray();


        for (int i = 0; i < myChar.length; i++) {
            // Values 0–127 survive the cast, so ASCII is not counted; a character such as U+4E2D
            // becomes 0x2D and is counted. Values 0xFF80–0xFFFF also survive and are not counted.
            if ((char) (byte) myChar[i] != myChar[i]) {
                num++;
            }
        }
        return num;
    }

    /**
     * runOnUiThread runs the refresh at once when already on the UI thread and posts it otherwise,
     * so this callback may be invoked from any thread.
     */
    @Override
    public void listviewnotify() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceListAdapter.notifyDataSetChanged();
            }
        });
    }
}
