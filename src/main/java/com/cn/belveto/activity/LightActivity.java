/*
 * Sends the headlight mode frames from the auto and manual buttons, and the on/off frames from the
 * light image, through the service taken from LFBluetootService.getInstance() in onCreate. The
 * on/off image acts only while isManual is true, and isManual changes only through the two mode
 * buttons. A receiver that is registered in onCreate and unregistered in onDestroy handles bond
 * and service broadcasts. From each incoming data frame it takes two hex nibbles whose sum chooses
 * which mode button shows as selected. That receiver changes only the buttons' selected state, so
 * isManual keeps the value set by the last mode click.
 */
package com.cn.belveto.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.bluetooth.BytesUtils;
import com.cn.belveto.bluetooth.LFBluetootService;
import com.cn.belveto.core.BluetoothCore;

import java.util.Set;

/**
 * 灯光界面
 *
 * Headlight screen. It sends hex command frames through the singleton service and mirrors the
 * light mode the device reports in the auto and manual buttons.
 */
public class LightActivity extends AppCompatActivity implements View.OnClickListener,View.OnTouchListener,SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "LightActivity";
	private LFBluetootService bleService;
	private ImageView mImage_back, mImage_open_close;
	private TextView mText_title;
	/**
	 * Starts true, so the first manual on/off click sends the off frame and shows the closed
	 * image.
	 */
	boolean isLightOpen = true;
	/**
	 * Defaults to false, so the on/off image does nothing until the manual button has been
	 * clicked.
	 */
	boolean isManual;
	/**
	 * Holds the last frame passed to the service; each click branch overwrites it before sending.
	 */
	private String result;
	private BluetoothCore bluetoothCore;
	private Set<String> savedDevices;
	private boolean isCurrent;
	private int zero;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private ImageButton headlight_auto, headlight_manual;
	private ValueAnimator indicatorAnimator;
	/**
	 * Set to true when data arrives and to false on a disconnect broadcast.
	 */
	private boolean isConnect = false;
    /**
     * Created in initView on the UI thread, so the delayed repeat sends run on that thread.
     */
    private Handler mTimerHandler; //定时

	/**
	 * 设置查询推送间隔时间
	 */
	private static final int SET_NOTIFICATION_TIME_INTERVAL = 100;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_light);
		MyApplication.addActivity(this);
		initView();
		initEvent();

		// Every click branch calls this service directly, so it must already exist, created or
		// bound earlier, for example by the launcher.
		bleService = LFBluetootService.getInstance();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction("LFBluetootService.ACTION_GATT_CONNECTED");
		filter.addAction("LFBluetootService.ACTION_BLE_CODE_OK");
		filter.addAction("LFBluetootService.ACTION_GATT_DISCONNECTED");
		filter.addAction("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("LFBluetootService.ACTION_DATA_AVAILABLE");
		// Must stay paired with the unregisterReceiver call in onDestroy, or the receiver would
		// outlive the activity.
		registerReceiver(mReceiver, filter);

	}

	private void initEvent() {
		mText_title.setText(getString(R.string.lights));

		mImage_back.setOnClickListener(this);
		mImage_open_close.setOnClickListener(this);
		headlight_auto.setOnClickListener(this);
		headlight_manual.setOnClickListener(this);
	}

	private void initView() {
		mImage_back = (ImageView) findViewById(R.id.normal_top_bar_back);
		mText_title = (TextView) findViewById(R.id.normal_top_bar_title);
		mImage_open_close = (ImageView) findViewById(R.id.light_open_close);

		headlight_auto = (ImageButton)findViewById(R.id.headlight_auto);
		headlight_manual = (ImageButton)findViewById(R.id.headlight_manual);

		mTimerHandler = new Handler();
		preferences = MyApplication.preferences;
		editor = preferences.edit();
	}

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	};

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.light_open_close:
				// In auto mode a click on the light image is ignored, with no image change and no
				// frame sent.
				if(isManual) {
					if (isLightOpen) {
						mImage_open_close
								.setImageResource(R.mipmap.light_setting_close);

						// The frame is sent now and again 200 ms later. The delayed Runnable keeps
						// its own copy, so a mode click inside those 200 ms does not change it.
						result = "AA3F000ABB";
						final String lightOff = result;
						//关闭灯光第二次发送
						mTimerHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								bleService.sendHexString(lightOff);
							}
						}, 200);
						bleService.sendHexString(result);
						// Flipped after both sends are queued, so the next click takes the turn-on
						// branch.
						isLightOpen = false;
					} else {

						// In this branch the flag is set before sending; the order does not affect
						// the frames, which are fixed strings.
						isLightOpen = true;
						mImage_open_close
								.setImageResource(R.mipmap.light_setting_open);
						result = "AA3F0409BB";
						final String lightOn = result;
						//打开灯光的第二次发送
						mTimerHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								bleService.sendHexString(lightOn);
							}
						}, 200);
						bleService.sendHexString(result);
					}
				}
				break;
			case R.id.normal_top_bar_back:
				finish();
				break;
			case R.id.headlight_auto:
				// The mode buttons change their selected state right away, without waiting for the
				// device to confirm, and a later data frame may select the other button.
				isManual = false;
				headlight_manual.setSelected(false);
				headlight_auto.setSelected(true);
					result = "AA9F000ABB";
					bleService.sendHexString(result);
				break;
			case R.id.headlight_manual:
				isManual = true;
				headlight_manual.setSelected(true);
				headlight_auto.setSelected(false);
					result = "AA9F1208BB";
					bleService.sendHexString(result);
				break;
			default:
				break;
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * 蓝牙广播接收
	 */
	@SuppressLint("NewApi")
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// Defaults to -1 when the extra is missing, which matches no case, so nothing is
				// logged.
				final int bondState = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE, -1);

				switch (bondState) {
				case BluetoothDevice.BOND_NONE: {
					Log.e(TAG, "BluetoothDevice not bonded");
					break;
				}
				case BluetoothDevice.BOND_BONDING: {
					Log.e(TAG, "BluetoothDevice bonding");
					break;
				}
				case BluetoothDevice.BOND_BONDED: {
					Log.e(TAG, "BluetoothDevice bonded");
					break;
				}
				}
			} else if ("LFBluetootService.ACTION_GATT_CONNECTED".equals(action)) {

			} else if ("LFBluetootService.ACTION_BLE_CODE_OK".equals(action)) {
				Log.i("area====", "ACTION_GATT_CONNECTED");
				Log.d(TAG, "LFBluetootService.ACTION_GATT_CONNECTED");

			} else if ("LFBluetootService.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "LFBluetootService.ACTION_GATT_DISCONNECTED");
				Log.i("area====", "ACTION_GATT_DISCONNECTED");
				isConnect = false;

			} else if ("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG,"LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("LFBluetootService.ACTION_DATA_AVAILABLE".equals(action)) {
				// 接收蓝牙传回的数据
				Log.d(TAG, "LFBluetootService.ACTION_DATA_AVAILABLE");
				isConnect = true;
				// The code below reads dataByte.length without a null check, so it assumes every
				// data broadcast carries this extra.
				byte[] dataByte = intent.getByteArrayExtra("LFBluetootService.EXTRA_DATA");
				String charaString = BytesUtils.BytesToString(dataByte);
				Log.i("LightActivity:", charaString);

				// Accepts only six-byte frames that start with 0xAA and end with 0xBB; byte 4 is
				// never read.
				if (dataByte.length == 6
						&& (dataByte[0]&0xFF) == 0xAA
						&& (dataByte[5]&0xFF) == 0xBB){
					isConnect = true;
					int command = dataByte[1]&0xFF;
					int valueH = dataByte[2]&0xFF;
					int valueL = dataByte[3]&0xFF;
					Log.d(TAG, "command="+command+"valueH="+valueH+"valueL="+valueL);
					// Pads to two hex digits so the single-character substrings below always
					// exist, for example 0x5 gives "5" and then "05".
					String valueHi = Integer.toHexString(valueH);
					if(valueHi.length()<2){
						valueHi = "0"+valueHi;
					}
					String valueLi = Integer.toHexString(valueL);
					if(valueLi.length()<2){
						valueLi = "0"+valueLi;
					}
					String string = valueHi + "" + valueLi;
					Log.d(TAG, "licheng------------" + string);

					switch (command) {
						case 0xF7:
							Log.i("valueH", valueHi+"");
							Log.i("valueL", valueLi+"");

							// Splits the two bytes into four nibbles: qq and ww are the high and
							// low nibble of valueH, and ee and rr those of valueL.
							String qq = valueHi.substring(0, 1);
							String ww = valueHi.substring(1, 2);
							String ee = valueLi.substring(0, 1);
							String rr = valueLi.substring(1, 2);
							int iq = Integer.parseInt(qq, 16);
							Log.i("iq", iq + "");
							int iw = Integer.parseInt(ww, 16);
							Log.i("iw", iw + "");
							int ie = Integer.parseInt(ee, 16);
							Log.i("ie", ie + "");
							int ir = Integer.parseInt(rr, 16);
							Log.i("ir", ir + "");
							String value = qq + ww + ee + rr;
							Log.i(TAG, "value=" + value);
							Log.i(TAG, "progress_sudu--------------" + iq + "------" + iw + "-------" + ie + "---------------" + ir);
							// Only ww plus ee decides the mode. For example, valueH 0x12 and
							// valueL 0x00 give 2 + 0 = 2 and select manual, while 0x10 and 0x00
							// give 0 and select auto. A sum of 1 or above 3 leaves both buttons
							// unchanged.
							int pp = iw + ie;
							Log.i("pp", pp + "");
							if (pp == 0) {
								headlight_manual.setSelected(false);
								headlight_auto.setSelected(true);
							} else if (pp == 2) {
								headlight_manual.setSelected(true);
								headlight_auto.setSelected(false);
							} else if (pp == 3) {
								headlight_manual.setSelected(true);
								headlight_auto.setSelected(false);
							}
							break;
						default:
							break;
					}
				}
			}
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Parses a hex string, then counts its set bits by clearing the lowest one on each pass, and
	 * returns the string's bit width minus that count. For example, "0F" is 15, with 4 set bits,
	 * giving 8 − 4 = 4 zero bits. Strings above 7FFFFFFF, as well as empty or non-hex input, make
	 * parseInt throw NumberFormatException.
	 */
	public static int getZeroOfTime(String binary) {
		int temp = Integer.parseInt(binary, 16);
		int n = 0;
		while (temp != 0) {
			temp = temp & (temp - 1);
			n++;
		}

		return binary.length() * 4 - n;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every touch event on any view this listener is attached to.
		return true;
	}
}
