/*
 * Runs a settings screen that turns the user's choices into hex command strings and passes them to
 * the shared LFBluetootService instance. Controls are speed, force and sensitivity sliders, a
 * three-tier mode group, three age buttons, a mile/km toggle and a shutdown-timer picker. Six-byte
 * frames arrive through a broadcast receiver registered in onCreate. They move the sliders, pick
 * the tier and age button, and set the timer's preselected row, and the choices are mirrored into
 * the application's SharedPreferences. onCreate must call initView before initEvent. Slider
 * commands go out only after a confirm dialog, and the showDialog flag stops incoming frames from
 * moving the sliders while such a dialog is open.
 */
package com.cn.belveto.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.bluetooth.BytesUtils;
import com.cn.belveto.bluetooth.LFBluetootService;
import com.cn.belveto.core.BluetoothCore;
import com.cn.belveto.utils.Constants;

import java.util.Timer;

/**
 * The activity is its own click, radio-group and seek-bar listener, so onClick, onCheckedChanged
 * and onStopTrackingTouch each switch on the view id to tell the sources apart.
 */
public class SettingActivity extends AppCompatActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "SettingActivity";
    /**
     * Unit toggle button. Its background drawable is swapped by changeSpeedKm and changeSpeedMile
     * to show the current unit.
     */
    private ImageButton imageButton_mile;
    /**
     * Created on the main thread in initView, so the delayed preset sends posted in
     * onCheckedChanged run on the main looper, one after another.
     */
    private Handler mTimerHandler;

    private TextView mText_title;

    private RadioButton mRadio_beginner;
    private RadioButton mRadio_inter;
    private RadioButton mRadio_advanced;
    /**
     * Tier read once in initView for setDefaultMode. Later tier changes are written straight to
     * preferences and do not update this field.
     */
    private String mMode_select;
    private RadioGroup mRadio_group;
    private RelativeLayout mRl_xiumian;
    private RelativeLayout mRl_xitong_info;
    private RelativeLayout mRl_check_info;
    private RelativeLayout mRl_light;

    private boolean isMile = true;

    private ImageButton mImage_age_5;
    private ImageButton mImage_age_8;
    private ImageButton mImage_age_14;

    private ImageView mImage_back;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Dialog setting_dialog;

    private AlertDialog dialog_xiumian;
    private AlertDialog.Builder builder;

    private TextView mText_speed1;
    private TextView mText_speed2;
    private TextView mText_speed3;
    private TextView mText_speed4;
    private TextView mText_speed5;
    private TextView mText_speed6;
    private TextView mText_speed7;

    private TextView mText_speed_content;
    private RelativeLayout mRl_name;
    private RelativeLayout mRl_pwd;

    private SeekBar mSeekbar_sudu;
    private SeekBar mSeekbar_force;
    private SeekBar mSeekbar_sensivity;

    /**
     * Holds "Mile" or "KM" wherever this code writes it. It is reread from preferences before each
     * use in onClick, onStopTrackingTouch and showSuduDialog, so it follows the latest toggle.
     */
    private String unit_state;

    /**
     * Row labels of the timer dialog. orders holds, at the same index, the command sent for that
     * row, so both arrays must keep the same length and order.
     */
    private String[] types;
    private String[] orders;
    /**
     * Item checked in the timer dialog (min when it opens, then the user's tap); this is the index
     * into orders that is sent on OK.
     */
    private int indexWhich;

    private Timer timer;
    /**
     * Row the timer dialog preselects, from 0 to 4. It stays 0 until a 0xfa frame sets it.
     */
    private int min;
    private String value_psw;
    /**
     * Last rename or password dialog. Opening either one first dismisses whichever is still held
     * here, so at most one of them is shown.
     */
    private AlertDialog mCurrentDlg;

    private static final int FUNC_SET_NAME = 1;

    private LFBluetootService bleService;
    /**
     * True from onStart until onPause.
     */
    private boolean isCurrent;
    private static final int SET_NOTIFICATION_TIME_INTERVAL = 100;
    /**
     * Slider positions captured in onStopTrackingTouch. The confirm dialogs read them to show the
     * chosen value.
     */
    private int progress_sudu;
    private int progress_force;
    private int progress_sensivity;

    /**
     * True while a speed, force or sensitivity confirm dialog is open. The receiver then skips
     * moving the sliders from 0xf6 frames, so the position the user is confirming is not
     * overwritten on screen.
     */
    private boolean showDialog;

    private String age_select;
    private BluetoothCore bluetoothCore;

    /**
     * Set true on every data frame and false on disconnect.
     */
    private boolean isConnect = false;

    /**
     * Messages 1, 2 and 3 check the beginner, intermediate and advanced buttons; the receiver
     * posts them after saving the tier it derives from a 0xf6 frame. Message 4, sent by the
     * password dialog, matches no case, so it only detaches and re-attaches the group listener.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // A setChecked that changes the group's checked button would also fire
            // onCheckedChanged and send that tier's presets, so the listener is off meanwhile.
            mRadio_group.setOnCheckedChangeListener(null);
            switch (msg.what) {
                case 1:
                    mRadio_beginner.setChecked(true);
                    mRadio_inter.setChecked(false);
                    mRadio_advanced.setChecked(false);
                    break;

                case 2:
                    mRadio_beginner.setChecked(false);
                    mRadio_inter.setChecked(true);
                    mRadio_advanced.setChecked(false);
                    break;

                case 3:
                    mRadio_beginner.setChecked(false);
                    mRadio_inter.setChecked(false);
                    mRadio_advanced.setChecked(true);
                    break;

                default:
                    break;
            }
            mRadio_group.setOnCheckedChangeListener(SettingActivity.this);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        MyApplication.addActivity(this);
        // One shared service instance carries every command this screen sends, from sliders,
        // tiers, ages, timer, name and password alike.
        bleService = LFBluetootService.getInstance();

        // The filter lists bond-state changes and the service's own action strings. The same
        // strings are compared again in mReceiver, so a renamed action has to change in both
        // places.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("LFBluetootService.ACTION_GATT_CONNECTED");
        filter.addAction("LFBluetootService.ACTION_BLE_CODE_OK");
        filter.addAction("LFBluetootService.ACTION_GATT_DISCONNECTED");
        filter.addAction("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("LFBluetootService.ACTION_DATA_AVAILABLE");
        // Registered here and removed in onDestroy, so frames are handled for the whole life of
        // the activity, also while it is stopped in the background.
        registerReceiver(mReceiver, filter);

        // Order matters: initView finds the views and loads unit_state, age_select and
        // mMode_select, and initEvent attaches listeners to those views and applies those values.
        initView();
        initEvent();

    }

    /**
     * Wires every listener, restores the saved tier, unit and age on screen, and sets the title.
     * Reading unit_state and age_select here needs initView to have run.
     */
    private void initEvent() {
        imageButton_mile.setOnClickListener(this);

        mRl_name.setOnClickListener(this);
        mRl_pwd.setOnClickListener(this);
        mRl_xiumian.setOnClickListener(this);
        mRl_xitong_info.setOnClickListener(this);
        mRl_check_info.setOnClickListener(this);
        mRl_light.setOnClickListener(this);

        mImage_age_5.setOnClickListener(this);
        mImage_age_8.setOnClickListener(this);
        mImage_age_14.setOnClickListener(this);

        mImage_back.setOnClickListener(this);

        mSeekbar_sudu.setOnSeekBarChangeListener(this);
        mSeekbar_force.setOnSeekBarChangeListener(this);
        mSeekbar_sensivity.setOnSeekBarChangeListener(this);

        // Radio buttons also get click listeners. A tap on the already checked button does not
        // change the group's checked id, so only onClick runs, and it just recommits the tier
        // without sending presets.
        mRadio_advanced.setOnClickListener(this);
        mRadio_beginner.setOnClickListener(this);
        mRadio_inter.setOnClickListener(this);
        // This runs before the group listener is attached, so restoring the saved tier (which a
        // 0xf6 frame may have stored) shows it without sending that tier's preset commands.
        setDefaultMode();
        mRadio_group.setOnCheckedChangeListener(this);
        mText_title.setText(R.string.setting_title);

        mImage_back.setOnClickListener(this);

        // Applies the stored unit, which also sets the speed slider's maximum and rewrites the
        // same value to preferences. A value other than "Mile" or "KM" leaves the layout as
        // inflated.
        if (unit_state.equals("Mile")) {
            changeSpeedMile();
        } else if (unit_state.equals("KM")) {
            changeSpeedKm();

        }
        // Highlights the stored age button; only selection state changes and no command is sent.
        if (age_select.equals(Constants.PREFERENCE_AGE_FIVE)) {
            setAgeFive();
        } else if (age_select.equals(Constants.PREFERENCE_AGE_EIGHT)) {
            setAgeEight();
        } else if (age_select.equals(Constants.PREFERENCE_AGE_FOURTEEN)) {
            setAgeFourteen();

        }
    }

    /**
     * Looks up the views, reads the stored unit, tier and age, and builds the timer labels and
     * commands. It sends nothing and attaches no listeners.
     */
    private void initView() {
        imageButton_mile = (ImageButton) findViewById(R.id.setting_mile);

        mRl_name = (RelativeLayout) findViewById(R.id.change_name);
        mRl_pwd = (RelativeLayout) findViewById(R.id.chang_pwd);

        mImage_back = (ImageView) findViewById(R.id.normal_top_bar_back);

        mImage_age_5 = (ImageButton) findViewById(R.id.setting_age_5);
        mImage_age_8 = (ImageButton) findViewById(R.id.setting_age_8);
        mImage_age_14 = (ImageButton) findViewById(R.id.setting_age_14);

        mText_title = (TextView) findViewById(R.id.normal_top_bar_title);

        // Application-wide preferences object. editor is taken once here and reused by
        // changeSpeedKm and changeSpeedMile, while all other writes open their own edit() and
        // commit it.
        preferences = MyApplication.preferences;
        editor = preferences.edit();

        // Defaults when nothing is saved: "Mile" units, beginner tier and age five.
        unit_state = preferences.getString("unit_state",
                "Mile");

        mMode_select = preferences.getString(Constants.PREFERENCE_MODE_SELECT,
                Constants.PREFERENCE_MODE_BEGINNER);

        mText_speed1 = (TextView) findViewById(R.id.speed1);
        mText_speed2 = (TextView) findViewById(R.id.speed2);
        mText_speed3 = (TextView) findViewById(R.id.speed3);
        mText_speed4 = (TextView) findViewById(R.id.speed4);
        mText_speed5 = (TextView) findViewById(R.id.speed5);
        mText_speed6 = (TextView) findViewById(R.id.speed6);
        mText_speed7 = (TextView) findViewById(R.id.speed7);
        mText_speed_content = (TextView) findViewById(R.id.setting_speed_content);

        preferences = MyApplication.preferences;
        types = new String[]{"10\t\t\t\tMinutes", "30\t\t\t\tMinutes",
                "60\t\t\t\tMinutes", "90\t\t\t\tMinutes", "120\t\t\t\tMinutes"};

        // Index i holds the command for row i of types; CitySetListener sends orders[indexWhich].
        orders = new String[]{"AABF0A07BB", "AABF1E05BB", "AABF3C05BB",
                "AABF5A05BB", "AABF7805BB"};

        mTimerHandler = new Handler();

        mRadio_group = (RadioGroup) findViewById(R.id.setting_radiogroup);
        mRadio_beginner = (RadioButton) findViewById(R.id.radio_beginner);
        mRadio_inter = (RadioButton) findViewById(R.id.radio_inter);
        mRadio_advanced = (RadioButton) findViewById(R.id.radio_advanced);

        mSeekbar_sudu = (SeekBar) findViewById(R.id.setting_seekbar_sudu);
        mSeekbar_force = (SeekBar) findViewById(R.id.setting_seekbar_force);
        mSeekbar_sensivity = (SeekBar) findViewById(R.id.setting_seekbar_steering);

        mRl_xiumian = (RelativeLayout) findViewById(R.id.setting_shut_time);
        mRl_xitong_info = (RelativeLayout) findViewById(R.id.setting_system_info);
        mRl_check_info = (RelativeLayout) findViewById(R.id.setting_self_check);
        mRl_light = (RelativeLayout) findViewById(R.id.light);

        age_select = preferences.getString(Constants.PREFERENCE_AGE_SELECT,
                Constants.PREFERENCE_AGE_FIVE);
    }

    @SuppressLint("NewApi")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // When the extra is absent, -1 comes back; it matches no case and the broadcast is
                // ignored.
                final int state = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE, -1);

                switch (state) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.e(TAG, "BluetoothDevice bonding");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.e(TAG, "BluetoothDevice bonded");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                }
            } else if ("LFBluetootService.ACTION_GATT_CONNECTED"
                    .equals(action)) {
                // nothing to do on a plain connect
            } else if ("LFBluetootService.ACTION_BLE_CODE_OK"
                    .equals(action)) {
                Log.i("area====", "ACTION_GATT_CONNECTED");
                Log.d(TAG, "LFBluetootService.ACTION_GATT_CONNECTED");
            } else if ("LFBluetootService.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_DISCONNECTED");
                Log.i("area====", "ACTION_GATT_DISCONNECTED");
                // Cleared on disconnect; the next data frame sets it again.
                isConnect=false;
            } else if ("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("LFBluetootService.ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_DATA_AVAILABLE");
                isConnect=true;
                // Payload bytes from the service. Only frames of exactly six bytes that start with
                // 0xaa and end with 0xbb are decoded below; anything else is only logged.
                byte[] array = intent
                        .getByteArrayExtra("LFBluetootService.EXTRA_DATA");
                String value = BytesUtils.BytesToString(array);
                Log.i("SettingActivity:", value);
                if (array.length == 6 && ((array[0] & 0xFF) == 0xaa) && ((array[5] & 0xFF) == 0xbb)) {
                    // Byte 1 selects the frame type: 0xf6, 0xf7 and 0xfa are handled, and any
                    // other type is dropped by the default case. Bytes 2 and 3 carry the values,
                    // masked to 0..255.
                    int content = array[1] & 0xFF;

                    int speedValueH = array[2] & 0xFF;
                    int speedValueL = array[3] & 0xFF;

                    // Each value byte becomes a two-digit lowercase hex string, so the cases below
                    // can split it into high and low nibble with substring. For example, 0x05
                    // becomes "05" and 0x3c becomes "3c".
                    String hexSpeedH = Integer.toHexString(speedValueH);
                    if (hexSpeedH.length() < 2) {
                        hexSpeedH = "0" + hexSpeedH;
                    }
                    String hexSpeedL = Integer.toHexString(speedValueL);
                    if (hexSpeedL.length() < 2) {
                        hexSpeedL = "0" + hexSpeedL;
                    }

                    switch (content) {
                        case 0xf6:

                            Log.i("valueH", hexSpeedH + "");
                            Log.i("valueL", hexSpeedL + "");

                            // aa and bb are the high and low nibble of byte 2, and cc and dd those
                            // of byte 3. parseInt with radix 16 turns each back into 0..15, the
                            // same as value >> 4 and value & 0x0F.
                            String aa = hexSpeedH.substring(0, 1);
                            String bb = hexSpeedH.substring(1, 2);

                            String cc = hexSpeedL.substring(0, 1);
                            String dd = hexSpeedL.substring(1, 2);

                            int ia = Integer.parseInt(aa, 16);
                            Log.i("ia", ia + "");
                            int ib = Integer.parseInt(bb, 16);
                            Log.i("ib", ib + "");
                            int ic = Integer.parseInt(cc, 16);
                            Log.i("ic", ic + "");

                            // ic is the sensitivity level. It is kept within 1..10 so that ic - 1
                            // below stays within the slider positions 0..9; a nibble of 0xc
                            // becomes 10 and 0 becomes 1.
                            if (ic > 10) {
                                ic = 10;
                            } else if (ic < 1) {
                                ic = 1;
                            }

                            Log.i(TAG, "value=" + aa + bb + cc + dd);

                            int id = Integer.parseInt(dd, 16);
                            Log.i(TAG, "progress_sudu--------------" + ib + "------" + id + "-------" + ic + "---------------" + dd);

                            // Tier from force ib, speed id and sensitivity ic. Levels within 4, 5,
                            // 6 give intermediate or lower, and within 1, 3, 3 give beginner.
                            // Example: bytes 0x01 and 0x33 give ib 1, ic 3, id 3, which is
                            // beginner. Bytes 0x04 and 0x65 give ib 4, ic 6, id 5, which is
                            // intermediate. Any level above the outer limits, such as ib 5, gives
                            // advanced.
                            if (ib <= 4 && id <= 5 && ic <= 6) {
                                if (ib <= 1 && id <= 3 && ic <= 3) {
                                    preferences
                                            .edit()
                                            .putString(
                                                    Constants.PREFERENCE_MODE_SELECT,
                                                    Constants.PREFERENCE_MODE_BEGINNER)
                                            .commit();
                                    // Posted rather than applied inline so the handler can check
                                    // the matching button with the group listener detached. The
                                    // tier is already committed by this point.
                                    mHandler.sendEmptyMessage(1);
                                } else {
                                    preferences
                                            .edit()
                                            .putString(
                                                    Constants.PREFERENCE_MODE_SELECT,
                                                    Constants.PREFERENCE_MODE_INTERMEDIATE)
                                            .commit();
                                    mHandler.sendEmptyMessage(2);
                                }
                            } else {
                                preferences
                                        .edit()
                                        .putString(
                                                Constants.PREFERENCE_MODE_SELECT,
                                                Constants.PREFERENCE_MODE_ADVANCED)
                                        .commit();
                                mHandler.sendEmptyMessage(3);
                            }


                            // Slider positions from the levels: force takes ib as it is, speed
                            // takes id - 1 and sensitivity takes ic - 1. So bytes 0x04 and 0x65
                            // put the bars at 4, 4 and 5, which are the intermediate preset
                            // positions sent by onCheckedChanged.
                            if (!showDialog) {
                                mSeekbar_force.setProgress(ib);
                                mSeekbar_sudu.setProgress(id - 1);
                                mSeekbar_sensivity.setProgress(ic - 1);
                            }

                            break;

                        case 0xf7:

                            // Same nibble split as the 0xf6 case; only ee, the high nibble of byte
                            // 3, chooses the age button.
                            String qq = hexSpeedH.substring(0, 1);
                            String ww = hexSpeedH.substring(1, 2);

                            String ee = hexSpeedL.substring(0, 1);
                            String rr = hexSpeedL.substring(1, 2);

                            int iq = Integer.parseInt(qq, 16);
                            Log.i("iq", iq + "");
                            int iw = Integer.parseInt(ww, 16);
                            Log.i("iw", iw + "");
                            int ie = Integer.parseInt(ee, 16);
                            Log.i("ie", ie + "");
                            int ir = Integer.parseInt(rr, 16);
                            Log.i("ir", ir + "");

                            Log.i(TAG, "value=" + qq + ww + ee + rr);
                            Log.i(TAG, "progress_sudu--------------" + iq + "------" + iw + "-------" + ie + "---------------" + ir);

                            int pp = iw + ie;
                            Log.i("pp", pp + "");

                            // ee values "0", "1" and "2" select age five, eight and fourteen. Any
                            // other nibble leaves the saved age and the buttons unchanged. Unlike
                            // an age-button click, nothing is sent back here.
                            if (ee.equals("0")) {
                                setAgeFive();
                                preferences
                                        .edit()
                                        .putString(
                                                Constants.PREFERENCE_AGE_SELECT,
                                                Constants.PREFERENCE_AGE_FIVE)
                                        .commit();
                            } else if (ee.equals("1")) {
                                preferences
                                        .edit()
                                        .putString(
                                                Constants.PREFERENCE_AGE_SELECT,
                                                Constants.PREFERENCE_AGE_EIGHT)
                                        .commit();
                                setAgeEight();
                            } else if (ee.equals("2")) {
                                preferences
                                        .edit()
                                        .putString(
                                                Constants.PREFERENCE_AGE_SELECT,
                                                Constants.PREFERENCE_AGE_FOURTEEN)
                                        .commit();
                                setAgeFourteen();
                            }
                            break;

                        case 0xfa:
                            // Byte 2 divided by 30 gives the timer row, clamped to the last row 4.
                            // For example, 60 gives row 2, 29 gives row 0, and 150 gives 5, which
                            // is clamped to 4. Only min changes here: an open timer dialog keeps
                            // its checked row, and the new value is preselected the next time
                            // showTimerDialog runs.
                            min = speedValueH / 30;
                            if (min < 0) {
                                min = 0;
                            } else if (min > 4) {
                                min = 4;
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
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // With FLAG_ACTIVITY_CLEAR_TOP, if the target is already in the task, the activities
            // above it are closed instead of a second copy being pushed on top. The same flag is
            // used for the system-info and self-check screens.
            case R.id.light:
                Intent intent_light = new Intent(SettingActivity.this,
                        LightActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent_light);
                break;
            case R.id.change_name:// 修改名字
                showReName(FUNC_SET_NAME);
                break;

            case R.id.chang_pwd:// 修改密码
                showRePwdDialog();
                break;

            case R.id.setting_mile:
                // Rereads the stored unit and flips it. Each change method commits the new unit
                // itself, so the next tap flips it back.
                unit_state = preferences.getString("unit_state", "Mile");

                if (unit_state.equals("Mile")) {
                    changeSpeedKm();
                } else if (unit_state.equals("KM")) {
                    changeSpeedMile();
                }
                break;

            case R.id.radio_beginner:
                // A click only commits the tier; the preset commands are sent from
                // onCheckedChanged when the checked button actually changes.
                preferences
                        .edit()
                        .putString(Constants.PREFERENCE_MODE_SELECT,
                                Constants.PREFERENCE_MODE_BEGINNER).commit();
                break;

            case R.id.radio_inter:
                preferences
                        .edit()
                        .putString(Constants.PREFERENCE_MODE_SELECT,
                                Constants.PREFERENCE_MODE_INTERMEDIATE).commit();
                break;

            case R.id.radio_advanced:
                preferences
                        .edit()
                        .putString(Constants.PREFERENCE_MODE_SELECT,
                                Constants.PREFERENCE_MODE_ADVANCED).commit();

                break;

            case R.id.setting_age_5:
                // Age taps send their command at once with no confirm dialog, then save the choice
                // and move the highlight. The receiver's 0xf7 case does the same save and
                // highlight for ages reported by frames.
                bleService.sendHexString("AA9F000ABB");
                preferences
                        .edit()
                        .putString(Constants.PREFERENCE_AGE_SELECT,
                                Constants.PREFERENCE_AGE_FIVE).commit();

                setAgeFive();

                break;
            case R.id.setting_age_8:
                bleService.sendHexString("AA9F0109BB");
                preferences
                        .edit()
                        .putString(Constants.PREFERENCE_AGE_SELECT,
                                Constants.PREFERENCE_AGE_EIGHT).commit();

                setAgeEight();

                break;
            case R.id.setting_age_14:
                bleService.sendHexString("AA9F1208BB");

                preferences
                        .edit()
                        .putString(Constants.PREFERENCE_AGE_SELECT,
                                Constants.PREFERENCE_AGE_FOURTEEN).commit();

                setAgeFourteen();

                break;

            case R.id.setting_shut_time:
                showTimerDialog();
                break;

            case R.id.setting_system_info:
                Intent intent = new Intent(SettingActivity.this,
                        SystemInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case R.id.setting_self_check:
                Intent intent2 = new Intent(SettingActivity.this,
                        CheckInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
                break;

            case R.id.normal_top_bar_back:
                // Closes the screen; onStop and onDestroy then cancel the timer and unregister the
                // receiver.
                finish();
                break;
        }
    }

    /**
     * The three age setters each leave exactly one of the three age buttons selected.
     */
    private void setAgeFourteen() {
        mImage_age_5.setSelected(false);
        mImage_age_8.setSelected(false);
        mImage_age_14.setSelected(true);
    }

    private void setAgeFive() {
        mImage_age_5.setSelected(true);
        mImage_age_8.setSelected(false);
        mImage_age_14.setSelected(false);

    }

    private void setAgeEight() {
        mImage_age_5.setSelected(false);
        mImage_age_8.setSelected(true);
        mImage_age_14.setSelected(false);

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void changeSpeedKm() {

        // Km layout: seven labels from 6 to 18 and slider max 12. The 13 positions 0..12 match the
        // 13 km speed commands in onStopTrackingTouch, and the confirm dialog shows position + 6,
        // from 6 to 18.
        mText_speed_content
                .setText(getString(R.string.setting_speed_content_km));

        mText_speed6.setVisibility(View.VISIBLE);
        mText_speed7.setVisibility(View.VISIBLE);

        mText_speed1.setText("6");
        mText_speed2.setText("8");
        mText_speed3.setText("10");
        mText_speed4.setText("12");
        mText_speed5.setText("14");
        mText_speed6.setText("16");
        mText_speed7.setText("18");

        mSeekbar_sudu.setMax(12);

        // setBackground needs API 16, which the TargetApi annotation declares for this method.
        imageButton_mile.setBackground((getResources()
                .getDrawable(R.mipmap.setting_km)));

        // Committed at once so onClick, onStopTrackingTouch and showSuduDialog, which reread
        // unit_state from preferences, see the new unit.
        editor.putString("unit_state", "KM");
        editor.commit();

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void changeSpeedMile() {
        // Mile layout: five labels from 4 to 12, with labels six and seven hidden, and slider max
        // 8. Positions 0..8 match the nine mile speed commands, and the dialog shows position + 4.
        // For example, position 3 shows 7 and sends the fourth mile command.
        mText_speed_content
                .setText(getString(R.string.setting_speed_content_mi));

        mText_speed1.setText("4");
        mText_speed2.setText("6");
        mText_speed3.setText("8");
        mText_speed4.setText("10");
        mText_speed5.setText("12");

        mSeekbar_sudu.setMax(8);
        mText_speed6.setVisibility(View.GONE);
        mText_speed7.setVisibility(View.GONE);

        imageButton_mile.setBackground((getResources()
                .getDrawable(R.mipmap.setting_mi)));

        editor.putString("unit_state", "Mile");
        editor.commit();

    }

    @Override
    protected void onStart() {
        super.onStart();
        isCurrent = true;
        // A cancelled Timer cannot schedule tasks again, so each start gets a new one.
        timer = new Timer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isCurrent = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart makes a new one
        timer.cancel();
    }

    /**
     * Builds a fresh single-choice dialog on every call, with the dialog_set_time view as its
     * custom title and min as the preselected row.
     */
    private void showTimerDialog() {

        View timerView = View.inflate(SettingActivity.this,
                R.layout.dialog_set_time, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(timerView);
        // Resetting here matters when the dialog is reopened. Without it, a row tapped in an
        // earlier, cancelled dialog would be sent when OK is pressed without a new tap.
        indexWhich = min;
        builder.setSingleChoiceItems(types, min, dialogChoiseListener);
        builder.setPositiveButton(R.string.label_common_ok,
                new CitySetListener());
        builder.setNegativeButton(R.string.label_common_cancel,
                new NegativeListener());
        dialog_xiumian = builder.create();

        // An outside touch cancels like the Cancel button, and nothing is sent.
        dialog_xiumian.setCanceledOnTouchOutside(true);
        dialog_xiumian.show();
    }

    /**
     * Row taps only record the index; a single-choice list keeps the dialog open until OK or
     * Cancel.
     */
    private DialogInterface.OnClickListener dialogChoiseListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            indexWhich = which;
            Log.e("orderwhich", indexWhich + "");
        }
    };

    /**
     * OK handler. It sends the command at the recorded row, and AlertDialog closes itself after
     * the button click.
     */
    class CitySetListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            bleService.sendHexString(orders[indexWhich]);

        }
    }

    /**
     * Cancel handler; it sends nothing.
     */
    class NegativeListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Checks the button for the tier read in initView. A stored value that matches none of the
     * three constants changes no button.
     */
    private void setDefaultMode() {
        if (mMode_select.equals(Constants.PREFERENCE_MODE_BEGINNER)) {
            mRadio_beginner.setChecked(true);
            mRadio_inter.setChecked(false);
            mRadio_advanced.setChecked(false);
        } else if (mMode_select.equals(Constants.PREFERENCE_MODE_INTERMEDIATE)) {
            mRadio_beginner.setChecked(false);
            mRadio_inter.setChecked(true);
            mRadio_advanced.setChecked(false);
        } else if (mMode_select.equals(Constants.PREFERENCE_MODE_ADVANCED)) {
            mRadio_beginner.setChecked(false);
            mRadio_inter.setChecked(false);
            mRadio_advanced.setChecked(true);

        }

    }

    /**
     * Nothing is sent while dragging. Commands wait for onStopTrackingTouch, so one drag gives at
     * most one confirm dialog.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Each case maps the released position to a command string by index into a table, then
        // opens a confirm dialog. The command is sent only from that dialog's OK button.
        switch (seekBar.getId()) {
            case R.id.setting_seekbar_sudu:
                // The unit is reread because the toggle may have changed it since initEvent. The
                // mile table pairs with slider max 8 and the km table with max 12, so the position
                // always lands inside the table in use.
                unit_state = preferences.getString(
                        "unit_state", "Mile");
                progress_sudu = mSeekbar_sudu.getProgress();
                Log.i(TAG, "progress_sudu==" + progress_sudu);

                if (unit_state.equals("Mile")) {
                    String[] progressm_sudu = {"AA6F0608BB", "AA6F0707BB",
                            "AA6F0809BB", "AA6F0908BB", "AA6F0A08BB",
                            "AA6F0B07BB", "AA6F0C08BB", "AA6F0D07BB",
                            "AA6F0E07BB"};
                    showSuduDialog(progressm_sudu[progress_sudu]);

                } else if (unit_state.equals("KM")) {

                    // The km table repeats the nine mile entries in order and adds four more, so
                    // position p sends the same command in both units for p up to 8.
                    String[] progressm_sudu = {"AA6F0608BB", "AA6F0707BB",
                            "AA6F0809BB", "AA6F0908BB", "AA6F0A08BB",
                            "AA6F0B07BB", "AA6F0C08BB", "AA6F0D07BB",
                            "AA6F0E07BB", "AA6F0F06BB", "AA6F1009BB",
                            "AA6F1108BB", "AA6F1208BB"};

                    showSuduDialog(progressm_sudu[progress_sudu]);

                }

                break;

            case R.id.setting_seekbar_force:
                // Force positions 0..6 index the seven-entry table. The dialog shows the raw
                // position, matching the 0xf6 case, where the force level is the slider position
                // itself.
                progress_force = mSeekbar_force.getProgress();
                String[] progressp_force = {"AA5F000ABB", "AA5F0109BB",
                        "AA5F0209BB", "AA5F0308BB", "AA5F0409BB", "AA5F0508BB",
                        "AA5F0608BB"};

                showForceDialog(progressp_force[progress_force]);
                break;

            case R.id.setting_seekbar_steering:
                // Sensitivity positions 0..9 index the ten-entry table. The dialog shows position
                // + 1, which is the level the 0xf6 case maps back with ic - 1.
                progress_sensivity = mSeekbar_sensivity.getProgress();
                String[] progresso_sensivity = {"AA7F0108BB", "AA7F0208BB",
                        "AA7F0307BB", "AA7F0408BB", "AA7F0507BB", "AA7F0607BB",
                        "AA7F0706BB", "AA7F0808BB", "AA7F0907BB", "AA7F0A07BB"};
                showSensivityDialog(progresso_sensivity[progress_sensivity]);

                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Sends the tier's presets: speed at once, force after 250 ms and sensitivity after 500
        // ms, posted on mTimerHandler so the three writes go out one at a time. The sliders are
        // not moved here; they follow only when a 0xf6 frame reports the new values.
        switch (checkedId) {
            case R.id.radio_beginner:
                preferences.edit()
                        .putString(Constants.PREFERENCE_MODE_SELECT,
                                Constants.PREFERENCE_MODE_BEGINNER).commit();
                // Beginner presets are the speed-table entry at position 2, the force entry at
                // position 1 and the sensitivity entry at position 2. Those are exactly the
                // beginner limits of the 0xf6 tier check.
                bleService.sendHexString("AA6F0809BB");
                mTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bleService.sendHexString("AA5F0109BB");
                    }
                }, 250);
                mTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bleService.sendHexString("AA7F0307BB");
                    }
                }, 500);

                break;

            case R.id.radio_inter:
                preferences
                        .edit()
                        .putString(Constants.PREFERENCE_MODE_SELECT,
                                Constants.PREFERENCE_MODE_INTERMEDIATE)
                        .commit();
                // Intermediate presets are speed position 4, force position 4 and sensitivity
                // position 5, the outer limits of the 0xf6 tier check.
                bleService.sendHexString("AA6F0A08BB");
                mTimerHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        bleService.sendHexString("AA5F0409BB");

                    }
                }, 250);
                mTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bleService.sendHexString("AA7F0607BB");

                    }
                }, 500);
                Log.i(TAG, "中级模式oncheck");
                break;

            case R.id.radio_advanced:
                preferences
                        .edit()
                        .putString(Constants.PREFERENCE_MODE_SELECT,
                                Constants.PREFERENCE_MODE_ADVANCED).commit();
                // Advanced presets are the last mile speed entry (position 8), force position 6
                // and sensitivity position 9, the top entries of those last two tables.
                bleService.sendHexString("AA6F0E07BB");
                mTimerHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        bleService.sendHexString("AA5F0608BB");

                    }
                }, 250);
                mTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bleService.sendHexString("AA7F0A07BB");

                    }
                }, 500);
                break;

            default:
                break;
        }
    }

    /**
     * The back key cancels a confirm dialog without its buttons; frame updates resume then too.
     */
    private DialogInterface.OnCancelListener clearShowDialog = new DialogInterface.OnCancelListener() {
        // Only the back key reaches this listener, since outside touches are disabled on these
        // dialogs and the buttons call dismiss, not cancel.
        @Override
        public void onCancel(DialogInterface dialog) {
            showDialog = false;
        }
    };

    /**
     * Confirm dialog for a speed command. It shows the chosen top speed in the current unit and
     * sends order only on OK.
     */
    private void showSuduDialog(final String order) {
        Log.i(TAG, "showSuduDialog=" + order);
        unit_state = preferences.getString("unit_state",
                "Mile");

        // Set before the dialog opens. OK, Cancel and the back key each set it back to false.
        showDialog = true;
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setTitle(R.string.warnning);
        ((TextView) dialog.findViewById(R.id.tv_speed_text))
                .setText(R.string.seekbar_highest_speed);
        String speed_unit;
        // The shown speed is position + 4 in miles and position + 6 in km. For example, position 5
        // shows 9 in miles or 11 in km, the same numbers as the slider labels.
        if (unit_state.equals("Mile")) {
            speed_unit = getResources().getString(
                    R.string.main_speed_unit_mi);
            ((TextView) dialog.findViewById(R.id.tv_speed_value))
                    .setText(progress_sudu + 4 + "\t" + speed_unit);

        } else if (unit_state.equals("KM")) {
            speed_unit = getResources().getString(
                    R.string.main_speed_unit_km);
            ((TextView) dialog.findViewById(R.id.tv_speed_value))
                    .setText(progress_sudu + 6 + "\t" + speed_unit);
        }

        dialog.findViewById(R.id.blt_set_ok_fix).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only this path sends; order was picked from the table when the finger
                        // lifted.
                        bleService.sendHexString(order);
                        dialog.dismiss();
                        showDialog = false;

                    }
                });
        dialog.findViewById(R.id.blt_set_cancle_fix).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showDialog = false;
                    }
                });

        // Outside touches do not close the dialog; it closes through its buttons or the back key,
        // which all clear showDialog.
        dialog.setOnCancelListener(clearShowDialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Same confirm flow as showSuduDialog for a force command, showing the raw position.
     */
    private void showForceDialog(final String order) {
        showDialog = true;
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setTitle(R.string.warnning);
        ((TextView) dialog.findViewById(R.id.tv_speed_text))
                .setText(R.string.seekbar_force);
        ((TextView) dialog.findViewById(R.id.tv_speed_value))
                .setText(progress_force + "");

        dialog.findViewById(R.id.blt_set_ok_fix).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bleService.sendHexString(order);
                        dialog.dismiss();
                        showDialog = false;
                    }
                });
        dialog.findViewById(R.id.blt_set_cancle_fix).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showDialog = false;
                    }
                });

        dialog.setOnCancelListener(clearShowDialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Same confirm flow for a sensitivity command, showing position + 1, from 1 to 10.
     */
    private void showSensivityDialog(final String order) {
        showDialog = true;
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setTitle(R.string.warnning);
        ((TextView) dialog.findViewById(R.id.tv_speed_text))
                .setText(R.string.seekbar_sensivity);
        ((TextView) dialog.findViewById(R.id.tv_speed_value))
                .setText(progress_sensivity + 1 + "");

        dialog.findViewById(R.id.blt_set_ok_fix).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bleService.sendHexString(order);
                        dialog.dismiss();
                        showDialog = false;
                    }
                });
        dialog.findViewById(R.id.blt_set_cancle_fix).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showDialog = false;
                    }
                });

        dialog.setOnCancelListener(clearShowDialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Opens a rename dialog after dismissing any held rename or password dialog. A whichFunc other
     * than FUNC_SET_NAME opens nothing.
     */
    private void showReName(final int whichFunc) {
        if (mCurrentDlg != null) {
            mCurrentDlg.dismiss();
        }
        if (whichFunc == FUNC_SET_NAME) {
            final boolean f_name = whichFunc == FUNC_SET_NAME;
            final EditText editValue = new EditText(this);
            editValue.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (!f_name) {
                editValue.setKeyListener(new NumberKeyListener() {

                    @Override
                    public int getInputType() {
                        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                    }

                    @Override
                    protected char[] getAcceptedChars() {
                        String numStr = "0123456789";
                        char[] numberChars = new char[numStr.length()];
                        numStr.getChars(0, numStr.length(), numberChars, 0);
                        return numberChars;
                    }
                });
            } else {
                // For names, the key listener accepts only the letters a to z, A to Z and the
                // digits. All of these are single-weight in getCharacterNum, so the limit of 10 is
                // ten plain characters.
                editValue.setKeyListener(new NumberKeyListener() {

                    @Override
                    public int getInputType() {
                        return InputType.TYPE_CLASS_TEXT;
                    }

                    @Override
                    protected char[] getAcceptedChars() {
                        String numStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
                        char[] numberChars = new char[numStr.length()];
                        numStr.getChars(0, numStr.length(), numberChars, 0);
                        return numberChars;
                    }
                });
                lengthFilter(this, editValue, 10, R.string.name_length_tip);
            }
            mCurrentDlg = new AlertDialog.Builder(this).setTitle(R.string.label_main_menu_rename)
                    .setCancelable(true).setView(editValue)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The name is trimmed first. An empty result shows a toast and sends
                            // nothing, and the dialog still closes, as AlertDialog buttons do.
                            String value = editValue.getText().toString().trim();
                            if (value.isEmpty()) {
                                Toast.makeText(getApplicationContext(),
                                        R.string.empty_name, Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                if (f_name) {
                                    bleService.sendString("SN+" + value);
                                } else {
                                    bleService.sendString("SC+" + value);
                                }
                            }
                        }
                    }).create();
            // Outside touches are ignored; Cancel, OK or the back key close the dialog.
            mCurrentDlg.setCanceledOnTouchOutside(false);
            mCurrentDlg.show();
        }
    }

    private void showRePwdDialog() {
        // Sets the activity window to keep the soft keyboard visible and to resize for it while
        // the password is typed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (mCurrentDlg != null) {
            mCurrentDlg.dismiss();
        }
        String title = getString(R.string.blt_set_repassword);
        final EditText editValue = new EditText(this);
        editValue.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Accepts digits only; with the lengthFilter call below, a password is at most 6 digits.
        editValue.setKeyListener(new NumberKeyListener() {

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }

            @Override
            protected char[] getAcceptedChars() {
                String numStr = "0123456789";
                char[] numberChars = new char[numStr.length()];
                numStr.getChars(0, numStr.length(), numberChars, 0);
                return numberChars;
            }
        });
        lengthFilter(this, editValue, 6, R.string.passwd_length_tip);
        mCurrentDlg = new AlertDialog.Builder(this).setTitle(title)
                .setCancelable(true).setView(editValue)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mHandler.sendEmptyMessage(4);
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored in value_psw and trimmed; empty input shows a toast and sends
                        // nothing.
                        value_psw = editValue.getText().toString().trim();
                        if (value_psw.isEmpty()) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.empty_passwd, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // The success toast appears as soon as sendString returns; this code
                            // reads no reply before showing it.
                            bleService.sendString("SC+" + value_psw);
                            Toast.makeText(getApplicationContext(),
                                    R.string.label_main_menu_renpwd_result, Toast.LENGTH_LONG)
                                    .show();

                        }
                    }
                }).create();
        mCurrentDlg.setCanceledOnTouchOutside(false);
        mCurrentDlg.show();
        // Message 4 reaches mHandler's default case, so the radio buttons keep their state.
        mHandler.sendEmptyMessage(4);
    }

    /**
     * Installs a filter that caps the weighted length from getCharacterNum at max_length and shows
     * err_msg when an edit would go past it. setFilters replaces any filters the field already
     * had.
     */
    public static void lengthFilter(final Context context, final EditText editText,
                                    final int max_length, final int err_msg) {
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(max_length) {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // non-ASCII characters count twice
                int destLen = getCharacterNum(dest.toString());
                int sourceLen = getCharacterNum(source.toString());
                // The text already in the field (dest) and the incoming source are measured
                // together. When that weighted length exceeds max_length, the insertion is dropped
                // and err_msg is shown. super.filter is never called, so LengthFilter's own cap
                // does not apply and this check is the only limit.
                if (destLen + sourceLen > max_length) {
                    Toast.makeText(context, err_msg, Toast.LENGTH_SHORT).show();
                    // Returning an empty string drops the whole insertion instead of trimming it
                    // to fit. For example, a seventh digit typed into a 6-digit password is
                    // rejected with the toast.
                    source = "";
                }
                return source;
            }
        }};
        editText.setFilters(filters);

    }

    /**
     * （l）获取文本内容总字数
     *
     * @param content：输入字符串
     * @return：字符串中中英文总字数
     */
    public static int getCharacterNum(final String content) {
        // Weighted length is the plain length plus one for each character counted by
        // getChineseNum. So "ab" is 2 and "ab中" is 4, while null or empty gives 0.
        return (null == content || "".equals(content)) ? 0
                : (content.length() + getChineseNum(content));
    }

    /**
     * （2）获取文本内容中中文字数
     *
     * @param s：输入字符串
     * @return：字符串中中文字数
     */
    public static int getChineseNum(final String s) {
        int num = 0;
        char[] myChar = s.toCharArray();
        for (int i = 0; i < myChar.length; i++) {
            // A char counts when casting it to byte and back changes it, which is true for every
            // value above 127. For example, 'a' (97) survives the round trip, while 'é' (233)
            // becomes 0xFFE9 and counts.
            if ((char) (byte) myChar[i] != myChar[i]) {
                num++;
            }
        }
        return num;
    }
}
