/*
 * Runs a self-check screen that shows ten result rows filled from packets the shared
 * LFBluetootService broadcasts back. onCreate builds the views and registers a receiver for
 * bond-state and service actions, onResume sends one hex command through the service, and onPause
 * sends another. When a data packet longer than six bytes arrives, the receiver turns each byte
 * after the first into a hex string and fills the rows in order. A last hex digit of 0 means OK, 1
 * means a problem shown in red, and anything else means no data. The receiver is unregistered in
 * onDestroy.
 */
package com.cn.belveto.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.List;

public class CheckInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "CheckInfoActivity";
    private ImageView mImage_back;
    private TextView mText_title;
    private TextView mText1, mText2, mText3, mText4, mText5, mText6, mText7, mText8, mText9, mText10;
    /**
     * The ten result rows, in the order that maps packet entries to rows: row i shows the byte at
     * packet index i + 1.
     */
    private List<TextView> resultList;

    private BluetoothCore bluetoothCore;
    private Handler mTimerHandler;
    private static final int SET_NOTIFICATION_TIME_INTERVAL = 1500;
    /**
     * hexValue and currentValue are per-byte scratch values that the receiver overwrites on every
     * byte of every packet.
     */
    private String hexValue = "";
    private String hexResult = ""; // 拼接后的十六进制数据
    private int currentValue;

    /**
     * Set true whenever a data packet arrives and false on a disconnect broadcast.
     */
    private boolean isConnect = false;
    private LFBluetootService bleService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_info);
        // Keeps the screen on while the check runs, so the screen does not sleep before results
        // arrive.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        initEvent();
        // Taken here, before the first onResume, which depends on it being set.
        bleService = LFBluetootService.getInstance();

        // 注册蓝牙广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // These action strings must match, character for character, the ones the service
        // broadcasts, or the receiver never sees them.
        filter.addAction("LFBluetootService.ACTION_GATT_CONNECTED");
        filter.addAction("LFBluetootService.ACTION_BLE_CODE_OK");
        filter.addAction("LFBluetootService.ACTION_GATT_DISCONNECTED");
        filter.addAction("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("LFBluetootService.ACTION_DATA_AVAILABLE");
        registerReceiver(mReceiver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent after the receiver is registered in onCreate, so replies broadcast as
        // ACTION_DATA_AVAILABLE are caught; sent again on each return, as onPause stops the check.
        bleService.sendHexString("AA8F010ABB");
    }

    /**
     * 事件监听处理
     */
    private void initEvent() {
        mText_title.setText(R.string.self_check_title);
        mImage_back.setOnClickListener(this);
    }

    /**
     * 控件初始化加载
     */
    private void initView() {
        mText_title = (TextView) findViewById(R.id.normal_top_bar_title);
        mImage_back = (ImageView) findViewById(R.id.normal_top_bar_back);
        mText1 = (TextView) findViewById(R.id.resul1);
        mText2 = (TextView) findViewById(R.id.resul2);
        mText3 = (TextView) findViewById(R.id.resul3);
        mText4 = (TextView) findViewById(R.id.resul4);
        mText5 = (TextView) findViewById(R.id.resul5);
        mText6 = (TextView) findViewById(R.id.resul6);
        mText7 = (TextView) findViewById(R.id.resul7);
        mText8 = (TextView) findViewById(R.id.resul8);
        mText9 = (TextView) findViewById(R.id.resul9);
        mText10 = (TextView) findViewById(R.id.resul10);
        // The order of the add calls below fixes which row each packet position fills.
        resultList = new ArrayList<TextView>();
        resultList.add(mText1);
        resultList.add(mText2);
        resultList.add(mText3);
        resultList.add(mText4);
        resultList.add(mText5);
        resultList.add(mText6);
        resultList.add(mText7);
        resultList.add(mText8);
        resultList.add(mText9);
        resultList.add(mText10);
        mTimerHandler = new Handler();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.normal_top_bar_back:
                finish();
                break;
            default:
                break;
        }

    }

    // BLE广播接收器
    @SuppressLint("NewApi")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The value is -1 when the extra is missing, which falls through to the default
                // case and is ignored.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (state) {
                    case BluetoothDevice.BOND_BONDED:// 已配对
                        Log.e(TAG, "BluetoothDevice bonded");
                        break;
                    case BluetoothDevice.BOND_BONDING:// 配对中
                        Log.e(TAG, "BluetoothDevice bonding");
                        break;
                    case BluetoothDevice.BOND_NONE:// 未配对
                        Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                    default:
                        break;
                }
            } else if ("LFBluetootService.ACTION_GATT_CONNECTED".equals(action)) { // 搜索的蓝牙设备连接OK
            } else if ("LFBluetootService.ACTION_BLE_CODE_OK".equals(action)) {  // 特征UUID OK
                Log.i("area====", "ACTION_GATT_CONNECTED");
                Log.d(TAG, "LFBluetootService.ACTION_GATT_CONNECTED");
            } else if ("LFBluetootService.ACTION_GATT_DISCONNECTED".equals(action)) { // 蓝牙设备连接断开
                Log.d(TAG, "LFBluetootService.ACTION_GATT_DISCONNECTED");
                Log.i("area====", "ACTION_GATT_DISCONNECTED");
                isConnect = false;
            } else if ("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { // 获取服务的UUID
                Log.d(TAG, "LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("LFBluetootService.ACTION_DATA_AVAILABLE".equals(action)) { // 收到蓝牙设备返回的数据
                Log.d(TAG, "LFBluetootService.ACTION_DATA_AVAILABLE");
                isConnect = true;
                // The payload is read under this key, and its length decides below whether it is
                // parsed at all.
                byte[] revertBuffer = intent.getByteArrayExtra("LFBluetootService.EXTRA_DATA");
                String revertBuffer_str = BytesUtils.BytesToString(revertBuffer);
                Log.i("CheckInfoActivity:", revertBuffer_str);
                // Only packets of seven bytes or more are parsed; shorter ones are logged and
                // leave the rows unchanged.
                if (revertBuffer.length > 6) {
                    hexResult = "";
                    // Starting at index 1 skips the first byte, so an 11-byte packet yields
                    // exactly ten entries.
                    for (int i = 1; i < revertBuffer.length; i++) {
                        currentValue = revertBuffer[i] & 0xFF;
                        // toHexString does not pad, so 0x00 gives "0", 0x01 gives "1", 0x10 gives
                        // "10" and 0x21 gives "21".
                        hexValue = Integer.toHexString(currentValue);
                        Log.d(TAG, "a-------------" + hexValue);
                        hexResult += hexValue + ",";  // 拼接十六进制数据

                    }
                    // hexResult holds this packet's entries only, so each long packet shows its own
                    // results.
                    String[] resultHex = hexResult.split(",");
                    // Stops at ten rows or at the number of entries, whichever is smaller; a
                    // 7-byte packet gives six entries, so rows 7 to 10 keep their earlier text.
                    for (int i = 0; i < 10 && i < resultHex.length; i++) {
                        Log.d(TAG, resultHex[i]);
                        // Only the last hex digit is tested, so 0x10 counts as OK and 0x21 counts
                        // as a problem.
                        if (resultHex[i].endsWith("0")) {
                            resultList.get(i).setText(R.string.check_ok);
                        } else if (resultHex[i].endsWith("1")) {
                            // The color is set before the text on this branch only; the other
                            // branches set text without touching the color.
                            resultList.get(i).setTextColor(Color.RED);
                            resultList.get(i).setText(R.string.check_problem);
                        } else {
                            // Any other last digit lands here, for example 0x0A, which gives "a".
                            resultList.get(i).setText(R.string.check_no_data);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, so no broadcast reaches this activity
        // after it is destroyed.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is sent on every pause, and onResume starts the check again.
        bleService.sendHexString("AA8F000BBB");

    }
}
