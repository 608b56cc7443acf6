/*
 * Runs the vehicle dashboard screen. It decodes six-byte frames that LFBluetootService broadcasts
 * into speed, battery, trip and total distance and two more readings, and it sends on/off commands
 * back. onViewCreated binds the views, wires the click and touch handlers and registers the
 * receiver, which onDestroy unregisters. onResume reads the unit preference to set the scale
 * factor num and the unit labels, then zeroes the display through showDefaultView. The receiver
 * scales each frame by num and updates both the main page and the info dialog built once in
 * initView. A disconnect broadcast resets every reading to zero, and swipes or arrow buttons move
 * between two ViewFlipper pages.
 */
package com.cn.belveto.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.bluetooth.BytesUtils;
import com.cn.belveto.bluetooth.DiscoverBlueActivity;
import com.cn.belveto.bluetooth.LFBluetootService;
import com.cn.belveto.core.BleDefinedUUID;
import com.cn.belveto.core.BluetoothCore;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

public class FragmentVehicle extends Fragment implements View.OnTouchListener, View.OnClickListener {
	private static final String TAG = "VehicleFragment";
	private View rootView;
	private TextView mTextView_dianliang;
	private TextView mTextView_speed;
	private TextView mTextView_danwei;
	private ViewFlipper mViewFlipper;
	private float touchDownX;
	private float touchUpX;
	/**
	 * Page position kept between 1 and 2. onTouch only steps it inside that range, while onClick
	 * sets it directly before flipping.
	 */
	private int currentIndex = 1;

	private ImageView mImage_dianliang;

	private RadioGroup mRadio_group;

	private ImageView mImage_you;
	private ImageView mImage_zuo;
	private MainActivity mainActivity;
	private ImageView mImage_bluetooth;
	private ImageView mImage_sudu_zhizhen;
	private ImageView mImage_setting;
	private ImageView mImage_mabiao;
	private AlertDialog vehicle_info_dialog;
	private View vehicle_info_view;
	private TextView mInfo_battery;
	private TextView mInfo_total;
	private TextView mInfo_current;
	private TextView mInfo_temp;
	private TextView mInfo_elec;
	private ImageView mImage_info;
	private TextView mInfo_speed;
	private TextView mInfo_speed_unit;
	private TextView mInfo_total_unit;
	private TextView mInfo_current_unit;
	private Handler mTimerHandler;
	private ConnectivityManager cm;
	private boolean isCurrent;
	/**
	 * Six icons chosen by battery percent: index 0 for exactly 0, then one icon per 20-point band
	 * up to 100.
	 */
	private int[] batteryIconArray;
	/**
	 * Distance and speed factor applied to raw readings. It is 1 for kilometres and 0.6213712 for
	 * miles, set in onResume.
	 */
	private double num = 1.0;
	private SharedPreferences.Editor preferencesEditor;
	private SharedPreferences preferences;
	private String unit_state;
	private ImageButton imageButton_kaiguan;
	private ImageButton imageButton_remote;
	private ImageButton imageButton_mode;

	/**
	 * Set while the dialog from showDisconnect is showing, and cleared when its OK button is
	 * pressed.
	 */
	private boolean alreadyShow;
	private BluetoothCore bluetoothCore;
	/**
	 * Holds the "device_saved" set from preferences, or a one-element default set when that key is
	 * absent.
	 */
	private Set<String> savedDevices;
	private LFBluetootService bleService;
	private static final int SET_NOTIFICATION_TIME_INTERVAL = 100;
	private Timer timer;
	private boolean isStart;
	private ValueAnimator indicatorAnimator;
	private String value_psw;
	private AlertDialog mCurrentDlg;
	private boolean isClick;
	/**
	 * Big-endian 16-bit value built from bytes 2 and 3 of the last valid frame. Commands 0xf2 and
	 * 0xf3 read it as a distance in tenths.
	 */
	private int licheng;
	private boolean onceShow;
	private int count_i;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates without attaching, because the fragment manager adds the returned view to the
		// container itself.
		this.rootView = inflater.inflate(R.layout.fragment_vehicle, container,
				false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initView must run first, since initEvent attaches listeners to the views it looks up.
		initView();
		initEvent();

		// The service instance is shared and used later by the power button to send commands.
		bleService = LFBluetootService.getInstance();
		
		IntentFilter filter = new IntentFilter();

		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction("LFBluetootService.ACTION_GATT_CONNECTED");// 连接成功。
		filter.addAction("LFBluetootService.ACTION_BLE_CODE_OK");// 校验成功
		filter.addAction("LFBluetootService.ACTION_GATT_DISCONNECTED");// 连接失败。
		filter.addAction("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("LFBluetootService.ACTION_DATA_AVAILABLE");

		// Registered on the activity context and paired with unregisterReceiver in onDestroy, so
		// frames are handled even while the fragment is paused.
		getActivity().registerReceiver(mReceiver, filter);
	}

	private void initEvent() {
		// Swipes on the flipper are handled by onTouch below.
		mViewFlipper.setOnTouchListener(this);

		mImage_zuo.setOnClickListener(this);
		mImage_you.setOnClickListener(this);
		mImage_bluetooth.setOnClickListener(this);
		imageButton_kaiguan.setOnClickListener(this);
		mImage_setting.setOnClickListener(this);
		mImage_info.setOnClickListener(this);
		imageButton_remote.setOnClickListener(this);
		imageButton_mode.setOnClickListener(this);

	}

	private void initView() {
		mainActivity = (MainActivity) getActivity();

		mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
		// The bottom radio group belongs to the host activity's layout, not this fragment's.
		mRadio_group = (RadioGroup) mainActivity.findViewById(R.id.main_bottom_group);

		mImage_dianliang = (ImageView) rootView.findViewById(R.id.iv_dianliang);
		mTextView_dianliang = (TextView) rootView
				.findViewById(R.id.tv_dianliang);
		mTextView_speed = (TextView)rootView.findViewById(R.id.speed_value);
		mTextView_danwei = (TextView) rootView.findViewById(R.id.speed_danwei);
		mImage_you = (ImageView) rootView.findViewById(R.id.vehicle_you);
		mImage_zuo = (ImageView) rootView.findViewById(R.id.vehicle_zuo);
		mImage_bluetooth = (ImageView)rootView.findViewById(R.id.bluetooth);
		mImage_sudu_zhizhen = (ImageView)rootView.findViewById(R.id.sudu_zhizhen);
		imageButton_kaiguan = (ImageButton) rootView.findViewById(R.id.vehicle_kaiguan);
		mImage_setting = (ImageView) rootView.findViewById(R.id.setting);
		mImage_mabiao = (ImageView) rootView.findViewById(R.id.vehicle_mabiao);
		mImage_info = (ImageView) rootView.findViewById(R.id.vehicle_info);
		imageButton_remote = (ImageButton) rootView.findViewById(R.id.vehicle_remote);
		imageButton_mode = (ImageButton) rootView.findViewById(R.id.vehicle_mode);

		// The info dialog's content view is inflated and looked up once here. The receiver can
		// then update its fields whether or not the dialog is showing.
		vehicle_info_view = getActivity().getLayoutInflater()
				.inflate(R.layout.vehicle_info,null);

		mInfo_battery = (TextView) vehicle_info_view.findViewById(R.id.vehicle_battery);
		mInfo_total = (TextView) vehicle_info_view.findViewById(R.id.vehicle_total);
		mInfo_current = (TextView) vehicle_info_view.findViewById(R.id.vehicle_current);
		mInfo_temp = (TextView) vehicle_info_view.findViewById(R.id.vehicle_temp);
		mInfo_elec = (TextView) vehicle_info_view.findViewById(R.id.vehicle_elec);
		mInfo_total_unit = (TextView) vehicle_info_view.findViewById(R.id.tv2);
		mInfo_current_unit = (TextView) vehicle_info_view.findViewById(R.id.tv3);
		mInfo_speed_unit = (TextView) vehicle_info_view.findViewById(R.id.vehicle_info_speed_danwei);
		mInfo_speed = (TextView) vehicle_info_view.findViewById(R.id.vehivle_info_speed);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(vehicle_info_view);
		vehicle_info_dialog = builder.create();
		Window dialogWindow = vehicle_info_dialog.getWindow();
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    // Anchors the dialog to the top centre. Touching outside it closes it.
	    dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	    lp.x = 100; // 新位置X坐标
	    lp.y = 200; // 新位置Y坐标
	    lp.width = 300; // 宽度
	    lp.height = 400; // 高度
	    lp.alpha = 0.7f; // 透明度
	    vehicle_info_dialog.setCanceledOnTouchOutside(true);
		
		batteryIconArray = new int[]{
				R.mipmap.dianliang_0,
				R.mipmap.dianliang_20,
				R.mipmap.dianliang_40,
				R.mipmap.dianliang_60,
				R.mipmap.dianliang_80,
				R.mipmap.dianliang_100};

		mTimerHandler = new Handler();

		preferences = MyApplication.preferences;
		preferencesEditor = preferences.edit();
		
		// getStringSet returns this default only when "device_saved" has never been stored.
		savedDevices = new HashSet<String>();
		savedDevices.add("a");
		savedDevices = preferences.getStringSet("device_saved",savedDevices);
	}


	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Defaults to miles when no unit was saved. A stored value other than "Mile" or "KM"
		// leaves num and the labels as they were.
		unit_state = preferences.getString("unit_state", "Mile");
		if (unit_state.equals("Mile")) {
			num = 0.6213712;
			mTextView_danwei.setText("mph");
			mInfo_current_unit.setText("mi");
			mInfo_total_unit.setText("mi");
			mInfo_speed_unit.setText("mph");
		} else if (unit_state.equals("KM")) {
			num = 1;
			mTextView_danwei.setText("km/h");
			mInfo_current_unit.setText("km");
			mInfo_total_unit.setText("km");
			mInfo_speed_unit.setText("km/h");
		}
		
		// Guards the reset so it only touches the views while the fragment is attached to its
		// activity.
		if (isAdded()) {
			showDefaultView();
		}
		
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Balances the registration made in onViewCreated. Without it the activity would keep a
		// receiver pointing at this fragment's dead views.
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}

	public void showVehicleInfo() {
		vehicle_info_dialog.show();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consuming ACTION_DOWN is what makes the matching ACTION_UP reach this listener. Its x
		// position is the swipe start.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getX();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			touchUpX = event.getX();

			// A horizontal move of more than 100 pixels counts as a swipe. For example, down at 50
			// and up at 200 is a 150-pixel right swipe, which goes back one page if not already on
			// page 1.
			if (touchUpX - touchDownX > 100) {
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.slide_in_left));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.slide_out_right));
				if (currentIndex > 1) {
					currentIndex--;
					mViewFlipper.showPrevious();
				}
				return true;
			}

			else if (touchDownX - touchUpX > 100) {
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_in_right));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_out_left));
				if (currentIndex < 2) {
					currentIndex++;
					mViewFlipper.showNext();
				}
				return true;
			}
			// A short movement is still consumed, so a tap on the flipper does nothing.
			return true;
		}
		return false;
	}

	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 8 starts a Bluetooth scan through bluetoothCore.
			switch (msg.what) {
			case 8:
				if (!bluetoothCore.isBluetoothOpen() && bluetoothCore == null) {
					break;
				}
				bluetoothCore.startScan();
				Log.d("devices", "bluetoothOpen="+bluetoothCore.getAdapter().getState());
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Installs a single filter on the field that replaces any earlier filters. It counts length
	 * with getCharacterNum, so each character above 0x7F weighs two.
	 */
	public static void lengthFilter(final Context context,EditText v, final int MAX_LENGTH,
            final int ERR_MSG) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(MAX_LENGTH) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                int destLen = getCharacterNum(dest.toString());
                int sourceLen = getCharacterNum(source.toString());
                // Drops the whole insertion rather than trimming it. With MAX_LENGTH 6 and "12345"
                // already entered, typing "67" gives 5 + 2 = 7, so nothing is inserted and the
                // error toast shows.
                if (destLen + sourceLen > MAX_LENGTH) {
                    Toast.makeText(context,
                            ERR_MSG, Toast.LENGTH_SHORT).show();
                    return "";
                }
                return source;
            }
        };
        v.setFilters(filters);
    }

    public static int getCharacterNum(final String content) {
        // Null or empty input counts as 0; otherwise the length plus the number of wide
        // characters. For example, "ab中" gives 3 + 1 = 4.
        return null == content || "".equals(content) ? 0 : content.length() + getChineseNum(content);
    }

    public static int getChineseNum(String s) {
        int num = 0;
        char[] myChar = s.toCharArray();
        for (int i = 0; i < myChar.length; i++) {
            // Casting to byte keeps the low 8 bits and casting back sign-extends them. Only
            // characters from 0 to 0x7F survive unchanged, so every character above 0x7F is
            // counted.
            if ((char) (byte) myChar[i] != myChar[i]) {
                num++;
            }
        }
        return num;
    }
	
	@SuppressLint("NewApi")
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@SuppressWarnings("static-access")
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// -1 is returned when the extra is missing and falls into the default branch.
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				switch (state){
				case BluetoothDevice.BOND_BONDED:
					Log.e(TAG, "BluetoothDevice bonded");
					break;
				case BluetoothDevice.BOND_BONDING:
					Log.e(TAG, "BluetoothDevice bonding");
					break;
				case BluetoothDevice.BOND_NONE:
					Log.e(TAG, "BluetoothDevice not bonded");
					break;
				default:
					break;
				}
			}
			else if ("LFBluetootService.ACTION_GATT_CONNECTED".equals(action)) {
				// nothing to do here
			}else if ("LFBluetootService.ACTION_BLE_CODE_OK".equals(action)) {
				Log.i("area====", "ACTION_GATT_CONNECTED");
				Log.d(TAG,"LFBluetootService.ACTION_GATT_CONNECTED");
			}else if ("LFBluetootService.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG,"LFBluetootService.ACTION_GATT_DISCONNECTED");
				Log.i("area====", "ACTION_GATT_DISCONNECTED");
				// A lost connection zeroes every reading and the needle. isConnect then blocks the
				// power button until new data arrives.
				showDefaultView();
				isConnect = false;
			}
			else if ("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG,"LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
			}else if ("LFBluetootService.ACTION_DATA_AVAILABLE".equals(action)) {
				Log.d(TAG,"LFBluetootService.ACTION_DATA_AVAILABLE");
				// Any data broadcast marks the link as connected, even if the frame is rejected
				// below.
				isConnect = true;
				final byte[] byte_data = intent.getByteArrayExtra("LFBluetootService.EXTRA_DATA");
				String string_data = BytesUtils.BytesToString(byte_data);
				Log.i(TAG+":", string_data);
				// A valid frame is exactly six bytes: 0xaa, command, high byte, low byte, an
				// unread byte, then 0xbb.
				if (byte_data.length != 6) {
					return;
				}
				
				if ((0xff & byte_data[0]) != 0xaa
						||  (0xff & byte_data[5]) != 0xbb) {
					return;
				}
				
				isConnect = true;
				// Masking with 0xff turns the signed bytes into the range 0 to 255.
				int command = 0xff & byte_data[1];
				int valueH = 0xff & byte_data[2];
				int valueL = 0xff & byte_data[3];
				Log.d(TAG, "command="+command+"valueH="+valueH+"valueL="+valueL);
				
				// The two bytes are joined as zero-padded hex and parsed back, which gives valueH
				// * 256 + valueL. For example, 0x01 and 0x2c give "012c", which is 300. This uses
				// the bytes before any clamping below.
				String str_licheng = Integer.toHexString(valueH);
				if (str_licheng.length()<2) {
					str_licheng = "0"+str_licheng;
				}
				String str_licheng1 = Integer.toHexString(valueL);
				if (str_licheng1.length()<2) {
					str_licheng1 = "0"+str_licheng1;
				}
				String str_licheng3 = str_licheng+""+str_licheng1;
				Log.d(TAG, "licheng------------"+str_licheng3);
				licheng = Integer.parseInt(str_licheng3, 16);
				
				switch(command){
				case 0Xf1:
					// Speed frame: valueH is the battery percent, capped at 100, and valueL is
					// speed in tenths, capped at 200.
					if (valueH < 0) {
						valueH = 0;
					}else if (valueH >100) {
						valueH = 100;
					}
					
					if (valueL<0) {
						valueL = 0;
					}else if(valueL >200){
						valueL = 200;
					}
					
					// Scales tenths by the unit factor. For example, valueL 125 in kilometres
					// gives 12.5, and in miles 125 * 0.6213712 / 10 = 7.77, shown as "7.8".
					float num_ten = (float)(valueL*num/10.0);
					
					mTextView_speed.setText(String.format(Locale.CHINA, "%.1f", num_ten));
					
					mTextView_dianliang.setText(valueH+"%");
					mInfo_battery.setText(valueH+"");
					// Picks the icon by band. For example, 35 is above 20 but at most 40, so index
					// 2 is used.
					if (valueH == 0 ) {
						mImage_dianliang.setImageResource(batteryIconArray[0]);
					}else if (valueH <= 20) {
						mImage_dianliang.setImageResource(batteryIconArray[1]);
					}else if (valueH<=40) {
						mImage_dianliang.setImageResource(batteryIconArray[2]);
					}else if (valueH<=60) {
						mImage_dianliang.setImageResource(batteryIconArray[3]);
					}else if (valueH <= 80) {
						mImage_dianliang.setImageResource(batteryIconArray[4]);
					}else if (valueH<=100) {
						mImage_dianliang.setImageResource(batteryIconArray[5]);
					}
					
					mInfo_speed.setText(String.format(Locale.CHINA, "%.1f", num_ten));
					
					Log.d(TAG, "num_ten="+num_ten+"sudu="+String.format(Locale.CHINA, "%.1f", valueL/10.0f)+"valueL="+valueL);
					// The needle angle is linear in the shown speed: 11 maps to 0 degrees, and
					// 12.5 maps to (12.5 - 11) * 12.27 ≈ 18.4 degrees.
					setSpeedValue((float)((num_ten-11)*12.27));
					
					break;
				case 0Xf2:
					// Trip distance in tenths, scaled by num. For example, licheng 300 shows
					// "30.0" in kilometres or "18.6" in miles.
					mInfo_current.setText(String.format(Locale.CHINA, "%.1f", licheng*num/10));
					break;
				case 0Xf3:
					mInfo_total.setText(String.format(Locale.CHINA, "%.1f", licheng*num/10));
					break;
				case 0Xf5:
					// The two raw bytes are shown unscaled.
					mInfo_temp.setText(valueH+"");
					mInfo_elec.setText(valueL+"");
					break;
				case 0Xf7:
					// Uses only the first hex digit of the high byte. For example, 0x10 gives "1"
					// and marks the power button on, while 0x05 gives "0" and marks it off; other
					// digits leave the state unchanged.
					String kaiguanji = str_licheng.substring(0, 1);
					Log.d(TAG, "kaiguanji=="+kaiguanji);
					if ("0".equals(kaiguanji)) {
						imageButton_kaiguan.setSelected(false);
						isStart = false;
					}else if ("1".equals(kaiguanji)) {
						imageButton_kaiguan.setSelected(true);
						isStart = true;
					}
					break;
				}
			}

		}
	};

	/**
	 * True from the first data frame until a disconnect broadcast. Only the power button checks
	 * it.
	 */
	private boolean isConnect;

	/**
	 * Shows a plain disconnect alert whose OK button only closes it, with no scan restart.
	 */
	private void showDisconnect_r() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(getString(R.string.label_common_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int paramInt) {
				dialog.dismiss();
			}
		});
		builder.setTitle(getString(R.string.label_common_alert));
		builder.setMessage(R.string.toast_Disconnected);

		AlertDialog close = builder.create();
		close.setCanceledOnTouchOutside(true);
		close.show();
	}
	
	private void showDisconnect() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(getString(R.string.label_common_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int paramInt) {
				// Clears the flag first, then restarts scanning only when the core is Disconnected
				// or Initialized. Stopping before starting avoids two scans running at once.
				alreadyShow = false;
				if (bluetoothCore.getBluetoothState().equals(BluetoothCore.BluetoothState.Disconnected)
						|| bluetoothCore.getBluetoothState().equals(BluetoothCore.BluetoothState.Initialized)) {
					bluetoothCore.stopScan();
					bluetoothCore.startScan();
				}
			}
		});
		builder.setTitle(getString(R.string.label_common_alert));
		builder.setMessage(R.string.toast_Disconnected);

		AlertDialog close = builder.create();
		close.setCanceledOnTouchOutside(true);
		close.show();
		// Set after show() so it reflects a dialog that is actually on screen.
		alreadyShow = true;
	}
	
	private void showBleSettingDlg() {
        // Only one password dialog exists at a time; any earlier one is closed first.
        if (null != mCurrentDlg) {
            mCurrentDlg.dismiss();
        }
        
        // The dialog is built only while the core reports Connected; in any other state the call
        // does nothing.
        if (BluetoothCore.getInstance().getBluetoothState() == BluetoothCore.BluetoothState.Connected) {        	
	        final EditText editValue = new EditText(getActivity());
	        editValue.setLayoutParams(new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT));
	        // Restricts keys to the ten digits, even though the input type also sets the decimal
	        // flag.
	        editValue.setKeyListener(new NumberKeyListener() {  
                @Override  
                public int getInputType() {  
                    return android.text.InputType.TYPE_CLASS_NUMBER
                            | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;  
                }  
  
                @Override  
                protected char[] getAcceptedChars() {  
                    String digits = "0123456789";  
                    char[] acceptedChars = new char[digits.length()];  
                    digits.getChars(0, digits.length(), acceptedChars, 0);  
                    return acceptedChars;  
                }  
            });  
	
	        // Caps the password at six characters by the weighted count. Digits weigh one each, so
	        // this allows six digits.
	        lengthFilter(getActivity(), editValue, 6, R.string.passwd_length_tip);
	        mCurrentDlg = new AlertDialog.Builder(getActivity())
	                .setTitle(R.string.blt_set_repassword).setCancelable(true)
	                .setIcon(android.R.drawable.ic_dialog_alert).setView(editValue)
	                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// Cancelling disconnects and forgets the device, and resets count_i
	                    	// and onceShow for the next attempt.
	                    	bluetoothCore.disConnectAndForget();
	                    	count_i = 0;
	                    	onceShow = false;
	                        dialog.dismiss();
	                    }
	                })
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	isClick = true;
	                        value_psw = editValue.getText().toString().trim();
	                        // An empty entry is not sent: a toast is shown and the device is
	                        // disconnected and forgotten instead.
	                        if (value_psw.isEmpty()) {
	                        	onceShow = false;
	                            Toast.makeText(getActivity(), R.string.empty_passwd,
	                                    Toast.LENGTH_LONG).show();
	                            bluetoothCore.disConnectAndForget();
	                        }else{
	                        	// The password is written to the data characteristic as the text
	                        	// "CODE=" followed by the digits.
	                        	bluetoothCore.sendData(
	    	                			BleDefinedUUID.Service.DeviceService,
	    	                			BleDefinedUUID.Characteristic.UUID_DATA,
	    								"CODE="+value_psw);
	    	                	
	    	                	Log.e("Sen", "uuid="+BleDefinedUUID.Characteristic.UUID_DATA);
	                        	dialog.dismiss();
	                        }
	                        
	                    }
	                }).create();
	        // Touching outside does not close the dialog; the buttons or the back key do, since it
	        // is cancelable.
	        mCurrentDlg.setCanceledOnTouchOutside(false);
	        mCurrentDlg.show();
        }
	}

	
	private void showDefaultView() {
		// Uses "mi/h" here, whereas onResume labels the same field "mph".
		if (unit_state.equals("Mile")) {
			mInfo_current_unit.setText("mi");
			mInfo_total_unit.setText("mi");
			mInfo_speed_unit.setText("mi/h");
		}else if (unit_state.equals("KM")) {
			mInfo_current_unit.setText("km");
			mInfo_total_unit.setText("km");
			mInfo_speed_unit.setText("km/h");
		}
		mTextView_speed.setText("0.0");
		mImage_dianliang.setImageResource(R.mipmap.dianliang_0);
		imageButton_kaiguan.setImageResource(R.mipmap.kaiguan_guan);
		mTextView_dianliang.setText("0%");
		mImage_bluetooth.setImageResource(R.mipmap.black_top_bluetooth_white);
		mImage_setting.setImageResource(R.mipmap.black_top_setting_white);
		mInfo_battery.setText("0");
		mInfo_total.setText("0");
		mInfo_current.setText("0");
		mInfo_temp.setText("0");
		mInfo_elec.setText("0");
		// -135 degrees is the needle's rest position whenever readings are zeroed.
		setSpeedValue(-135);
	}

	public void setSpeedValue(float f) {
		// With a single value, the animator rotates from the needle's current angle to f. A new
		// animator is made on each call.
		indicatorAnimator = ObjectAnimator.ofFloat(mImage_sudu_zhizhen, "rotation", f);
		indicatorAnimator.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vehicle_you:
			mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
					getActivity(), android.R.anim.slide_in_left));
			mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
					getActivity(), android.R.anim.slide_out_right));
			// The arrow buttons set the page index directly instead of stepping it, unlike swipes.
			currentIndex = 2;
			mViewFlipper.showPrevious();
			break;
		case R.id.vehicle_zuo:
			mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.slide_in_right));
			mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.slide_out_left));
			currentIndex = 1;
			mViewFlipper.showNext();
			break;
		case R.id.bluetooth:
			startActivity(new Intent(getActivity(),DiscoverBlueActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.vehicle_kaiguan:
			// Sends one of two fixed hex commands, chosen by the state from the last 0xf7 frame;
			// nothing is sent before data has arrived.
			if (isConnect) {
				if (isStart) {
					bleService.sendHexString("AA0F000CBB");
				}else {
					bleService.sendHexString("AA0F010BBB");
				}								
			}
			break;
		case R.id.setting:
			// The settings icon and the mode button open the same activity.
			startActivity(new Intent(getActivity(),SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.vehicle_info:
			showVehicleInfo();
			break;
		case R.id.vehicle_mode:
			startActivity(new Intent(getActivity(),SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.vehicle_remote:
			
			break;
		}
	}

}
