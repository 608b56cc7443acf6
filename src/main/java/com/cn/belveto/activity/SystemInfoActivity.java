/*
 * Shows the connected device's hardware and software version numbers. onCreate registers a
 * receiver for bond-state changes and LFBluetootService broadcasts, then sends a hex command
 * through the service singleton. Replies arrive as ACTION_DATA_AVAILABLE broadcasts, and the
 * receiver parses their payload into the two text views. onPause sends a second command, and
 * onDestroy unregisters the receiver registered in onCreate. The screen is kept on while this
 * activity is shown.
 */
package com.cn.belveto.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.belveto.R;
import com.cn.belveto.bluetooth.BytesUtils;
import com.cn.belveto.bluetooth.LFBluetootService;
import com.cn.belveto.core.BluetoothCore;

public class SystemInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mImage_back;
    private TextView mText_title, mText_soft, mText_hard;
    private Handler mTimerHandler;
    private BluetoothCore bluetoothCore;
    /**
     * Shared service instance: commands go out through it, and replies come back only as the
     * broadcasts registered in onCreate.
     */
    private LFBluetootService bleService;
    /**
     * Becomes true when a data broadcast arrives and false on a disconnect broadcast.
     */
    private boolean isConnect = false;
    private String TAG = "mReceiver";
    private static final int SET_NOTIFICATION_TIME_INTERVAL = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_info);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        initEvent();
        bleService = LFBluetootService.getInstance();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("LFBluetootService.ACTION_GATT_CONNECTED");
        filter.addAction("LFBluetootService.ACTION_BLE_CODE_OK");
        filter.addAction("LFBluetootService.ACTION_GATT_DISCONNECTED");
        filter.addAction("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("LFBluetootService.ACTION_DATA_AVAILABLE");
        // Registered before the command is sent, so a reply broadcast that arrives quickly is not
        // missed.
        registerReceiver(mReceiver, filter);
        // 请求版本信息
        bleService.sendHexString("AA9F0109BB");

    }

    private void initEvent() {
        mText_title.setText(R.string.system_info_title);
        mImage_back.setOnClickListener(this);
    }

    private void initView() {
        mText_title = (TextView) findViewById(R.id.normal_top_bar_title);
        mImage_back = (ImageView) findViewById(R.id.normal_top_bar_back);
        mText_soft = (TextView) findViewById(R.id.setting_system_info_soft);
        mText_hard = (TextView) findViewById(R.id.setting_system_info_hard);
        mTimerHandler = new Handler();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.normal_top_bar_back:
                finish();
                break;

            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; because it is removed only here, the receiver
        // keeps updating the text views while the activity is paused or stopped.
        unregisterReceiver(mReceiver);
    }

    @SuppressLint("NewApi")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // -1 when the extra is missing; this falls to default and logs nothing.
                final int bondState = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.e(TAG, "BluetoothDevice bonding");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.e(TAG, "BluetoothDevice bonded");
                        break;
                    default:
                        break;

                }
            } else if ("LFBluetootService.ACTION_GATT_CONNECTED".equals(action)) {

            } else if ("LFBluetootService.ACTION_BLE_CODE_OK".equals(action)) {
                Log.i("area====", "ACTION_GATT_CONNECTED");
                Log.d(TAG, "LFBluetootService.ACTION_GATT_CONNECTED");
            } else if ("LFBluetootService.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_DISCONNECTED");
                Log.i("area====", "ACTION_GATT_DISCONNECTED");
                isConnect = false;
            } else if ("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("LFBluetootService.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_DATA_AVAILABLE");
                isConnect = true;
                // Payload comes from the "LFBluetootService.EXTRA_DATA" extra; frames of any
                // length other than 6 are logged and then ignored.
                byte[] value = intent
                        .getByteArrayExtra("LFBluetootService.EXTRA_DATA");
                String data1 = BytesUtils.BytesToString(value);
                Log.i(TAG + ":", data1);
                // 帧格式: AA 命令 数据H 数据L 校验 BB
                if (value.length == 6) {
                    // The & 0xff turns Java's signed byte into 0–255, so the byte 0xAA, read as
                    // -86, compares equal to 0xaa.
                    int sHead = value[0] & 0xff;
                    int sEnd = value[5] & 0xff;
                    if (sHead == 0xaa && sEnd == 0xbb) {
                        // Only command byte 0xF9 updates the screen; other commands in a
                        // well-framed reply are ignored.
                        int ord = value[1] & 0xff;
                        switch (ord) {
                            case 0xf9:
                                int dataH = value[2] & 0xff;
                                int dataL = value[3] & 0xff;

                                // Each data byte is shown as digit-dot-digit from its decimal
                                // form. For example, dataH 12 gives "12" and a hardware version of
                                // "1.2", and dataL 5 is padded to "05" and gives a software
                                // version of "0.5". Values of 100 or more keep only their first
                                // two digits, so 123 shows "1.2".
                                String Hi = Integer.toString(dataH);
                                String Li = Integer.toString(dataL);
                                Log.e("Hi", Hi + "");
                                Log.e("Li", Li + "");
                                if (Hi.length() < 2) {
                                    Hi = "0" + Hi;
                                }
                                if (Li.length() < 2) {
                                    Li = "0" + Li;
                                }
                                String aa = Hi.substring(0, 1);
                                String bb = Hi.substring(1, 2);

                                String cc = Li.substring(0, 1);
                                String dd = Li.substring(1, 2);


                                mText_hard.setText(aa + "." + bb);
                                mText_soft.setText(cc + "." + dd);
                                break;

                            default:
                                break;
                        }
                    }

                }


            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Sends another fixed command through the service every time the screen is paused,
        // including just before it closes.
        bleService.sendHexString("AA9F000ABB");
    }
}
