/*
 * Runs a ride tracker on a Google map, combining Bluetooth speed frames, Android location fixes
 * and a one-second timer. The start button (startRide) resets the ride state and starts a Timer
 * whose ticks reach mHandler, which advances elapsed seconds, adds distance from the latest speed
 * num_ten and refreshes the labels in the unit held in unit_state and scaled by num. While a ride
 * runs unpaused, mLocationListener adds fixes at least 100 m apart to pointList and mLocationArray
 * and redraws the route. Finish stops the timer, clears the map and calls turnToTrackHistory,
 * which serializes the route, uploads it with Volley when logged in, resets the counters and opens
 * the history screen. The order of calls matters: onCreateView registers the broadcast receiver
 * that onDestroy unregisters, and onViewCreated must build views and preferences before events and
 * the location client.
 */
package com.cn.belveto.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.bluetooth.BytesUtils;
import com.cn.belveto.core.BleDefinedUUID;
import com.cn.belveto.core.BluetoothCore;
import com.cn.belveto.map.ActivitiesAcvitity;
import com.cn.belveto.map.ActivitiesToHistory;
import com.cn.belveto.map.ChangeToHour;
import com.cn.belveto.map.VolleySingleton;
import com.cn.belveto.utils.Constants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click handler, map-ready callback and location-client callback at once. Fixes that drive
 * the route arrive through the mLocationListener field; the GoogleApiClient callbacks only record
 * connection state in myConnected.
 */
public class FragmentTracking extends Fragment implements View.OnClickListener,OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks
,GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener,LocationSource.OnLocationChangedListener,LocationSource{
    private View rootview;
    private TextView mText_speed, mText_avg_speed, mText_time, mText_distance;
    private Button mButton_start, mButton_finish, mButton_pause;
    private ImageView mImage_music, mImage_top;
    private static final String TAG = "SportFragment";
    private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private LocationManager mLocationManager;
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private boolean myConnected;
    private Location mLocation;
    private GoogleApiClient mGoogleApiClient;
    private Marker marker;
    private MarkerOptions markerOptions;
    private LocationSource.OnLocationChangedListener mListener;
    private PolylineOptions rectOptions;
    private Polyline polyline;

    /**
     * Route points of the current ride, in order. The last element is the reference each new fix
     * is measured against, and the whole list is handed to the polyline. startRide clears it.
     */
    private List<LatLng> pointList;

    /**
     * num is the display factor multiplied into every shown distance and speed: 1 for KM and
     * 0.6213712 (miles per km) for Mile. It stays 1.0 until initEvent or onResume sets it.
     * distance is the metres from the last route point to the latest fix.
     */
    private double num=1.0,distance;
    /**
     * num_ten is the latest speed from a 0xF1 frame, valueL / 10. Each timer tick integrates it
     * into totalDistance, so the distance depends on frames arriving.
     */
    private float mSpeed=0,num_ten;
    /**
     * Snapshot of current_time taken at finish; post sends it as timeLong after the live counter
     * has been reset.
     */
    private long time;
    private boolean isClick;
    /**
     * Coordinates of the most recent fix. They are also filled from the last known location in
     * getCurrentLocation, before any update arrives.
     */
    private Double latitude = 0.0, longitude = 0.0,altitude=0.0;
    /**
     * True from startRide until finish. Speed frames and route recording both check it, so nothing
     * accumulates outside a ride.
     */
    private boolean isStartLocation = false;
    /**
     * One JSON object per recorded route point, with altitude, longitude and latitude, in the same
     * order as pointList; changeJsonToData turns it into the uploaded text.
     */
    private JSONArray mLocationArray;
    private JSONObject mLocationObject;
    /**
     * lalng is the latest fix. startLat holds the coordinates from before that fix was applied.
     */
    private LatLng lalng,startLat;
    private RelativeLayout mRl_unstart;
    /**
     * current_time counts elapsed ride seconds, one per timer tick. licheng holds the 16-bit value
     * decoded from the last valid frame.
     */
    private int current_time = 0,count_i,licheng;
    /**
     * unit_state is "Mile" or "KM", read from preferences with "Mile" as the default. location
     * holds the serialized route built at finish.
     */
    private String email,location,unit_state;
    String url;
    private String token,value_psw;
    /**
     * The one-second ticker of a running ride. A new Timer and task are made on start and on
     * resume, because a cancelled Timer cannot be reused.
     */
    private Timer locationTime;
    private TimerTask locationTask;
    /**
     * timeInterval is the ride start in Unix seconds. timeInterval_start copies it at finish for
     * the upload, and timeInterval_stop records the finish time in milliseconds.
     */
    private long timeInterval,timeInterval_start,timeInterval_stop;
    private Set<String> savedDevices;

    /**
     * new Handler() binds to the Looper of the thread that builds the fragment, so messages posted
     * from the Timer thread are handled there, where the text views can be updated.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    // The label is set before the increment, so the first tick, which runs
                    // immediately, shows zero.
                    mText_time.setText(ChangeToHour.changeTomin(current_time));

                    current_time += 1;
                    // num_ten is km/h, so this adds the kilometres covered in one second
                    totalDistance+=num_ten*0.001/3.6;
                    // Kilometres over seconds, times 3600, gives km/h; e.g. 0.5 km after 120 s
                    // gives 15 km/h. current_time was just incremented, so the divisor is at least
                    // 1.
                    avg_speed=totalDistance*3600/current_time;
                    // Any unit_state other than these two leaves the labels unchanged. Example in
                    // Mile: 10 km × 0.6213712 shows as "6.21 Mile".
                    if(unit_state.equals("Mile")) {
                        mText_distance.setText(String.format(Locale.CHINA,"%.2f",totalDistance * num) + " " + "Mile");
                        mText_avg_speed.setText(getString(R.string.avg_speed)+String.format(Locale.CHINA,"%.1f",avg_speed*num)+" "+"MPH");
                    }else if(unit_state.equals("KM")){
                        mText_distance.setText(String.format(Locale.CHINA,"%.2f",totalDistance * num) + " " + "KM");
                        mText_avg_speed.setText(getString(R.string.avg_speed)+String.format(Locale.CHINA,"%.1f",avg_speed*num)+" "+"KMH");
                    }

                    break;

                default:
                    break;
            }
        }
    };
    /**
     * The application-wide preferences, which hold unit_state, the login flag, the user name and
     * the upload token.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * isPaused stops both the ticker and route recording; speed frames still update the speed
     * label while paused.
     */
    private boolean isPaused = false,isCurrent;
    /**
     * totalDistance is in km and topSpeed and avg_speed in km/h; num converts them only when they
     * are displayed.
     */
    private double totalDistance = 0,topSpeed,avg_speed;
    /**
     * Set by finish and consumed by the next location fix, which redraws the position once.
     */
    private boolean isStop = false;
    double v_start=0,v_end=0;
    private boolean isLogin = false;
    private double v_pause = 0,v_pause_sum = 0,v_pause_start = 0;


    private final static int SET_NOTIFICATION_TIME_INTERVAL = 100;

    /**
     * alreadyShow is true while the disconnect dialog from showDisconnect is open and goes back to
     * false when its OK is pressed.
     */
    private boolean onceShow = false,toasted = false;
    private boolean alreadyShow = false;

    private BluetoothCore bluetoothCore;
    /**
     * The password dialog currently shown, kept so that a new one dismisses the old one first.
     */
    private AlertDialog mCurrentDlg;
    /**
     * Set true by any data broadcast and false by the disconnect broadcast.
     */
    private boolean isConnect = false;


    @SuppressLint("NewApi")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The -1 default for a missing extra matches none of the cases, so it is ignored.
                int state = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE, -1);

                switch (state) {
                    case BluetoothDevice.BOND_BONDED:
                        Log.e(TAG, "BluetoothDevice bonded");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.e(TAG, "BluetoothDevice bonding");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                }

            } else if ("LFBluetootService.ACTION_GATT_CONNECTED".equals(action)) {
                // Nothing to do here

            } else if ("LFBluetootService.ACTION_BLE_CODE_OK".equals(action)) {
                Log.i("area====","ACTION_GATT_CONNECTED");
                Log.d(TAG, "LFBluetootService.ACTION_GATT_CONNECTED");

            } else if ("LFBluetootService.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_DISCONNECTED");
                Log.i("area====","ACTION_GATT_DISCONNECTED");
                isConnect = false;
            } else if ("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("LFBluetootService.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_DATA_AVAILABLE");
                isConnect =true;
                byte[] data = intent
                        .getByteArrayExtra("LFBluetootService.EXTRA_DATA");
                // A data broadcast without a byte array is dropped.
                if (data == null) {
                    return;
                }
                String out = BytesUtils.BytesToString(data);
                Log.i(TAG + ":", out);
                // A frame is 6 bytes, starting with 0xAA and ending with 0xBB
                if(data.length == 6){
                    // Masking with 0xff turns the signed byte into 0–255; byte 0xAA is -86, so
                    // comparing it with 0xaa directly would fail.
                    if((data[0]&0xff) == 0xaa&&(data[5]&0xff) == 0xbb){
                        isConnect = true;
                        // Frame layout: [0] = 0xAA, [1] = command, [2] = high byte, [3] = low
                        // byte, [5] = 0xBB. Byte [4] is not read.
                        int command = data[1]&0xff;
                        int valueH = data[2]&0xff;
                        int valueL = data[3]&0xff;
                        Log.d(TAG,"command="+command + "valueH="+valueH+"valueL="+valueL);

                        String valueH_str = Integer.toHexString(valueH);
                        String valueL_str = Integer.toHexString(valueL);
                        // Padding each byte to two hex digits keeps the joined string four digits
                        // long. Without it, 0x01 and 0x0C would join as "1c" (28) instead of
                        // "010c" (268).
                        if(valueH_str.length() < 2){
                            valueH_str = "0"+valueH_str;
                        }
                        if(valueL_str.length() < 2){
                            valueL_str = "0"+valueL_str;
                        }
                        String licheng_str = valueH_str+valueL_str;
                        Log.d(TAG,"licheng------------"+licheng_str);
                        // The big-endian 16-bit value. For example, bytes 0x01,0x2C give "012c",
                        // which is 300.
                        licheng = Integer.parseInt(licheng_str, 16);
                        // Re-read for every frame, so the speed label follows a unit change made
                        // elsewhere.
                        unit_state = preferences.getString("unit_state", "Mile");
                        switch (command){
                            // Only the low byte carries the speed, so the range is 0.0 to 25.5.
                            // Example: valueL 125 gives 12.5, shown as "7.8 MPH" in Mile (12.5 ×
                            // 0.6213712) or "12.5 KMH". Frames outside a ride are ignored.
                            case 0xf1:// speed in tenths
                                if(isStartLocation){
                                    num_ten = valueL/10.0f;
                                    if(num_ten>topSpeed){
                                        topSpeed = num_ten;
                                    }
                                    if(unit_state.equals("Mile")) {
                                        mText_speed.setText(getString(R.string.speed) + String.format(Locale.CHINA,"%.1f",num_ten * num) + " " + "MPH");
                                    }else if(unit_state.equals("KM")){
                                        mText_speed.setText(getString(R.string.speed) + String.format(Locale.CHINA,"%.1f",num_ten * num) + " " + "KMH");
                                    }
                                }

                                break;

                            default:
                                break;
                        }

                    }
                }
            }
        }
    };

    /**
     * Registered with the GPS and network providers in getCurrentLocation (1000 ms, 1 m minimums)
     * and removed in onDestroy. Fixes from both providers arrive here.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            if (location != null) {

                // Captures the coordinates from before this fix, since the fields are overwritten
                // just below.
                startLat = new LatLng(latitude,longitude);
                Log.d(TAG,"onLocationChanged2---latitude2=" + String.valueOf(latitude) + "longitude=" + String.valueOf(longitude));

                mLocation = location;
                latitude = mLocation.getLatitude();
                longitude = mLocation.getLongitude();
                altitude = mLocation.getAltitude();
                lalng = new LatLng(latitude,longitude);
                Log.d(TAG,"onLocationChanged2---latitude3=" + String.valueOf(latitude) + "longitude=" + String.valueOf(longitude));

                // A ride's first fix starts the route; a later one joins it when at least 100 m
                // from the route's last point, while a ride is running and not paused.
                distance = pointList.isEmpty() ? 100 : getDistance(pointList.get(pointList.size() - 1),lalng);

                Log.d(TAG,"distance="+distance);
                if(distance >= 100&&isStartLocation==true&&isPaused==false){
                    // The JSON array and pointList are appended in the same step, so the uploaded
                    // route and the drawn route hold the same points in the same order.
                    mLocationObject = changeDataToJson(altitude,longitude,latitude);
                    mLocationArray.put(mLocationObject);
                    // getSpeed is in m/s, topSpeed in km/h like the speed frames.
                    if(topSpeed < mLocation.getSpeed() * 3.6){
                        topSpeed =  mLocation.getSpeed() * 3.6;
                    }
                    // Each recorded point adds a new Polyline and gives it the whole pointList, so
                    // the newest line covers the full route; earlier lines stay on the map until
                    // it is cleared.
                    rectOptions = new PolylineOptions();
                    rectOptions.add(lalng);
                    polyline = mMap.addPolyline(rectOptions);
                    polyline.setWidth(15f);
                    polyline.setColor(Color.RED);
                    polyline.setGeodesic(true);

                    pointList.add(lalng);
                    polyline.setPoints(pointList);
                }
                // After finish, the next fix calls drawMarker, which clears the map and moves the
                // camera to that fix; the marker it just added is then removed, and resetting
                // isStop makes this happen once.
                if(isStop == true ){
                    drawMarker(mLocation,R.mipmap.location_red);
                    isStop = false;
                    marker.remove();
                }
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registering the receiver here pairs with the unregister in onDestroy.
        rootview = inflater.inflate(R.layout.fragment_tracking, container, false);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction("LFBluetootService.ACTION_GATT_CONNECTED");
        intentFilter.addAction("LFBluetootService.ACTION_BLE_CODE_OK");
        intentFilter.addAction("LFBluetootService.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("LFBluetootService.ACTION_DATA_AVAILABLE");

        // Register for bond state changes and the Bluetooth service broadcasts
        getActivity().registerReceiver(mReceiver, intentFilter);
        return rootview;
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initView loads views and unit_state, which initEvent reads.
        // initMyLocation builds mLocationManager and mGoogleApiClient, which the connect call
        // below and the later onMapReady use.
        initView();
        initEvent();
        initMyLocation();
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously through onMapReady, which starts location updates.
        mapFragment.getMapAsync(this);
        mGoogleApiClient.connect();

    }




    /**
     * Creates the system location manager used for fixes and the Play Services client. connect is
     * called separately, in onViewCreated.
     */
    private void initMyLocation(){
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    /**
     * Wires every button and image to onClick and sets the zero labels and num for the saved unit.
     */
    private void initEvent() {
        mButton_start.setOnClickListener(this);
        mButton_pause.setOnClickListener(this);
        mButton_finish.setOnClickListener(this);
        mImage_music.setOnClickListener(this);
        mImage_top.setOnClickListener(this);
        if(unit_state.equals("Mile")) {
            mText_speed.setText(getString(R.string.speed_0_0mph));
            mText_avg_speed.setText(getString(R.string.avg_speed_0_0mph));
            mText_distance.setText("0.0Mile");
            num = 0.6213712d;
        }else if(unit_state.equals("KM")){
            mText_speed.setText(getString(R.string.speed_0_0kmh));
            mText_avg_speed.setText(getString(R.string.avg_speed_kmh));
            mText_distance.setText("0.0KM");
            num = 1;
        }
    }

    /**
     * Finds the views, loads preferences and creates the empty route containers. It must run
     * first, because the other init methods read these fields.
     */
    private void initView() {
        mImage_top = (ImageView) rootview.findViewById(R.id.sport_top_iv);
        mImage_music = (ImageView) rootview.findViewById(R.id.sport_music);
        mText_speed = (TextView) rootview.findViewById(R.id.sport_text_speed);
        mText_avg_speed = (TextView) rootview.findViewById(R.id.sport_text_avg_speed);
        mText_time = (TextView) rootview.findViewById(R.id.sport_text_time);
        mText_distance = (TextView) rootview.findViewById(R.id.sport_text_distance);
        mButton_start = (Button) rootview.findViewById(R.id.sport_button_start);
        mButton_finish = (Button) rootview.findViewById(R.id.sport_button_finish);
        mButton_pause = (Button) rootview.findViewById(R.id.sport_button_pause);
        mRl_unstart = (RelativeLayout) rootview.findViewById(R.id.sport_rl_unstart);
        preferences = MyApplication.preferences;
        preferencesEditor =preferences.edit();

        pointList = new ArrayList<>();


        mLocationArray = new JSONArray();
        // The user name is loaded only for a logged-in user; onResume reloads it regardless.
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        if(isLogin){
            email = preferences.getString("name", "");
        }

        unit_state = preferences.getString("unit_state","Mile");


        mTimerHandler = new Handler();

    }
    @Override
    @SuppressLint("NewApi")
    public void onStart() {
        super.onStart();

    }

    /**
     * Re-reads the unit so a change made while this screen was hidden affects the next tick and
     * frame. The labels keep their old unit until then.
     */
    @Override
    public void onResume() {
        super.onResume();
        unit_state = preferences.getString("unit_state","Mile");
        if(unit_state.equals("Mile")) {
            num = 0.6213712d;
        }else if(unit_state.equals("KM")){
            num = 1 ;
        }
        // The user may have signed in or out since this tab was made.
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        email = preferences.getString("name", "");
    }

    @Override
    public void onPause() {
        super.onPause();
        isCurrent = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down the Play Services connection, the broadcast receiver, the location updates
        // and any running ticker, which were set up in onCreateView, onViewCreated and startRide.
        mGoogleApiClient.disconnect();
        getActivity().unregisterReceiver(mReceiver);
        // GPS and a running ride's ticks end with the fragment
        mLocationManager.removeUpdates(mLocationListener);
        if(locationTime!=null){locationTime.cancel();}


    }

    public void checkPermission(){
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
    }
    /**
     * Dispatches by view id: the history screen, the music player, pause/resume, finish and start.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sport_top_iv:
                getActivity().startActivity(new Intent(getActivity(), ActivitiesAcvitity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.sport_music:
                // Opens the system music player through the MediaStore action.
                Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                break;
            case R.id.sport_button_pause:
                // A paused ride resumes. A cancelled java.util.Timer cannot be scheduled again,
                // so a new Timer and task are created.
                if (isPaused) {
                    isPaused = false;

                    locationTime = new Timer();
                    locationTask = new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(10);
                        }
                    };
                    locationTime.schedule(locationTask, 0, 1000);
                    mButton_pause.setText(getString(R.string.pause));
                    mButton_pause.setBackground(getResources().getDrawable(R.mipmap.sport_pause));

                }else {
                    // Pausing cancels the ticker, which stops the time and distance, and sets
                    // isPaused so the location listener stops adding points.
                    mButton_pause.setText(getString(R.string.resume));
                    mButton_pause.setBackground(getResources().getDrawable(R.mipmap.sport_resume));
                    locationTime.cancel();
                    isPaused = true;


                }
                break;
            case R.id.sport_button_finish:
                // Finish: stops the ticker, ends the ride flags, restores the start button, clears
                // the map and hands the ride data to turnToTrackHistory.
                isStop = true;

                if(locationTime!=null){locationTime.cancel();}
                if(locationTask!=null){locationTask.cancel();}
                isStartLocation = false;

                mButton_start.setVisibility(View.VISIBLE);
                mRl_unstart.setVisibility(View.GONE);

                if(mMap!=null){

                    mMap.setMyLocationEnabled(false);
                    // Clearing removes the route polylines and markers; the next fix after finish
                    // redraws the position because isStop is set.
                    mMap.clear();
                }
                checkPermission();

                // Must come after the ticker is cancelled, since it reads and then resets
                // current_time and totalDistance.
                turnToTrackHistory();


                break;
            case R.id.sport_button_start:
                startRide();
                break;
            default:
                break;
        }

    }

    /**
     * Packs the ride into an Intent for ActivitiesToHistory, uploads it when logged in, resets the
     * live counters and labels, and starts the activity last. Bundle values are all strings.
     */
    private void turnToTrackHistory(){
            location = changeJsonToData(mLocationArray);
            // post reads these snapshot fields synchronously when it builds its map, before the
            // counters are reset below.
            time = current_time;
            timeInterval_stop = System.currentTimeMillis();


            timeInterval_start = timeInterval;
            Intent locationIntent = new Intent();
            locationIntent.setClass(getActivity(), ActivitiesToHistory.class);
            locationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("location", changeJsonToData(mLocationArray));
            bundle.putString("distance", ""+totalDistance);
            bundle.putString("topSpeed",""+topSpeed);
            // "time" carries the start in Unix seconds and "timeLong" the elapsed seconds.
            bundle.putString("time",""+timeInterval);
            bundle.putString("timeLong",""+current_time);
            locationIntent.putExtras(bundle);

        // Only logged-in users upload; the token comes from preferences.
        if(isLogin){
            token = preferences.getString("token","");
            post();
        }


            // Only time, distance and average are reset here. The route, topSpeed and num_ten are
            // reset by the next startRide.
            current_time = 0;
            totalDistance = 0;
            mText_time.setText(ChangeToHour.changeTomin(current_time));

            avg_speed = 0;
        unit_state = preferences.getString("unit_state","Mile");
        if(unit_state.equals("Mile")) {
            mText_speed.setText(getString(R.string.speed_0_0mph));
            mText_avg_speed.setText(getString(R.string.avg_speed_0_0mph));
            mText_distance.setText("0.0Mile");
            num = 0.6213712d;
        }else if(unit_state.equals("KM")){
            mText_speed.setText(getString(R.string.speed_0_0kmh));
            mText_avg_speed.setText(getString(R.string.avg_speed_kmh));
            mText_distance.setText("0.0KM");
            num = 1;
        }
            getActivity().startActivity(locationIntent);
    }
    /**
     * Read by getParams when Volley sends the request; post fills it in before queuing.
     */
    Map<String, String> map;
    /**
     * Posts the ride as form fields to activityRoute.php under Constants.MY_BASE_URL, with method
     * "save".
     */
    private void post(){

        url = Constants.MY_BASE_URL + "activityRoute.php";
        map = new HashMap<>();
        map.put("token",token);
        map.put("location",location);
        map.put("time",String.valueOf(timeInterval_start));
        map.put("distance",String.valueOf(totalDistance));
        map.put("timeLong",String.valueOf(time));
        map.put("topSpeed",String.valueOf(topSpeed));
        map.put("method", "save");
        Log.d(TAG,"location--"+map.get("location"));
        Log.d(TAG,"timeInterval--"+map.get("time"));
        Log.d(TAG,"distance--"+map.get("distance"));
        Log.d(TAG,"time--"+map.get("timeLong"));
        Log.d(TAG,"topspeed--"+map.get("topSpeed"));

        // A response whose "status" is "0" is treated as success and nothing is shown. Any other
        // status shows the server's "error" text. A body that is not JSON shows server_error, and
        // a network failure shows the check-network message.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d(TAG,"s===="+s);

                try {
                    JSONObject jsonObject = new JSONObject(s) ;
                    if(jsonObject.getString("status").equals("0")){
                    }else {
                        Toast.makeText(getActivity(),jsonObject.getString("error"),Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),R.string.server_error,Toast.LENGTH_SHORT).show();
                }
            }
        },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("volleyerror","erro2");
                Toast.makeText(getActivity(),R.string.homefragment_check_network,Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                return map;
            }
        };
        // Queued on the shared Volley queue; the callbacks run later, after turnToTrackHistory has
        // returned.
        VolleySingleton.getVolleySingleton(getActivity()).addToRequestQueue(stringRequest);

    }
    private Handler mTimerHandler;
    /**
     * Starts a ride only if fine location is already granted. Otherwise it asks for it, and
     * onRequestPermissionsResult does not start the ride, so the user presses start again.
     */
    private void startRide(){
        int hasLocationPermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
                Log.d(TAG,"\u7533\u8bf7\u6743\u9650\uff01--onClick");

        } else {
            if (mMap != null) {
                    Log.d(TAG, "\u6709\u6743\u9650--onClick");
                checkPermission();
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);
                    mMap.getUiSettings().setAllGesturesEnabled(true);
            }
            // From here, speed frames and location fixes count toward this ride.
            isStartLocation = true;
            // A new ride starts unpaused, with no route points, speed or top speed of its own.
            mLocationArray = new JSONArray();
            pointList.clear();
            topSpeed = 0;
            num_ten = 0;
            isPaused = false;
            mButton_pause.setText(getString(R.string.pause));
            mButton_pause.setBackground(getResources().getDrawable(R.mipmap.sport_pause));
            mButton_start.setVisibility(View.GONE);
            mRl_unstart.setVisibility(View.VISIBLE);


            // Seconds since the epoch, with the fraction dropped by the cast; e.g. 12345678 ms
            // becomes 12345.
            timeInterval = (long) (System.currentTimeMillis()/1000.00);
            locationTime = new Timer();
            locationTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(10);
                }
            };
            // A delay of 0 gives an immediate first tick, then one every 1000 ms on the Timer
            // thread, which only posts message 10 to mHandler.
            locationTime.schedule(locationTask, 0, 1000);


        }
    }
    /**
     * Uses request code 1, the same as startRide, so onRequestPermissionsResult handles both the
     * same way. Location updates begin here, once the map is ready and permission is held, or when
     * the permission is granted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        int hasLocationPermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            Log.d(TAG,"\u7533\u8bf7\u6743\u9650\uff01--onClick");

        } else {
            if (mMap != null) {

                Log.d(TAG,"\u6709\u6743\u9650--onClick");
                checkPermission();
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setAllGesturesEnabled(true);
            }
            // Registers location updates and places the green start marker.
            getCurrentLocation();



        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG,"requestCode="+requestCode);
        switch (requestCode) {
            case 1:
                // An empty result, as when the request is interrupted, is ignored.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (mMap != null) {
                            checkPermission();
                            mMap.setMyLocationEnabled(true);
                            mMap.getUiSettings().setMyLocationButtonEnabled(true);
                            mMap.getUiSettings().setAllGesturesEnabled(true);
                        }
                        // as onMapReady does once permission is held
                        getCurrentLocation();

                    } else {
                        Log.d(TAG,"\u6743\u9650\u88ab\u62d2\u7edd--onRequestPermissionsResult");
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Only records the connection state; route fixes come from LocationManager, not from this
        // client.
        myConnected = true;
    }

    @Override
    public void onConnectionSuspended(int i) {

        myConnected = false;
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // Stores the listener the map supplies when this object serves as its location source.
        mListener = onLocationChangedListener;

    }

    @Override
    public void deactivate() {
        mLocationListener = null;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Returning false when there is no fix yet lets the map run its default behaviour. Otherwise
     * it centres on the last fix at zoom 13 and returns true to consume the click.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        if (mLocation == null)
            return false;
        LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
        return true;
    }



    /**
     * Registers mLocationListener with each enabled provider and seeds the coordinates from the
     * last known location. When network is enabled, its last known location replaces the GPS one,
     * even if it is null. Nothing is registered when both providers are off.
     */
    private void getCurrentLocation() {

        boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(gpsEnabled||networkEnabled){
            if (gpsEnabled) {
                // This permission check guards only the GPS branch.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mLocationListener);
                mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (mLocation != null) {
                    Log.d(TAG, mLocation.getLatitude() + "--gps--" + mLocation.getLongitude());
                    longitude = mLocation.getLongitude();
                    latitude = mLocation.getLatitude();
                }
            }
            if (networkEnabled) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, mLocationListener);
               checkPermission();
                mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (mLocation != null) {
                    Log.d(TAG, mLocation.getLatitude() + "--wifi--" + mLocation.getLongitude());
                    longitude = mLocation.getLongitude();
                    latitude = mLocation.getLatitude();
                }
            }
        }
        // The start position is shown with the green icon; the red icon is used after finish.
        if (mLocation != null) {
            drawMarker(mLocation,R.mipmap.location_green);

        }
    }

    /**
     * Does nothing until the map is ready. clear removes the route as well, then a single marker
     * is added and the camera animates to zoom 13.
     */
    private void drawMarker(Location mLocation,int id) {
        if (mMap != null) {
            mMap.clear();
            LatLng gps = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            markerOptions = new MarkerOptions().position(gps).icon(BitmapDescriptorFactory.fromResource(id))
                    .title("Current Position");
            marker=mMap.addMarker(markerOptions);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(gps, 13));
        }
    }

    /**
     * The parameter order is altitude, longitude, latitude, matching the caller. org.json throws
     * for NaN or infinite doubles, in which case the object is returned without the rest of its
     * keys.
     */
    public JSONObject changeDataToJson(double altitude,double longitude,double latitude ){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("altitude",altitude);
            jsonObject.put("longitude",longitude);
            jsonObject.put("latitude",latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Builds the JSON array text by hand from each entry's string values, written unquoted so they
     * read as numbers. Example: one point gives [{"altitude":12.0,"longitude":…,"latitude":…}],
     * and an empty array gives "[]".
     */
    public String changeJsonToData(JSONArray jsonArray) {
        JSONObject obj = null;
        String altitude,longitude,latitude;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                obj = (JSONObject) jsonArray.get(i);
                altitude = obj.getString("altitude");
                longitude = obj.getString("longitude");
                latitude = obj.getString("latitude");


                if (i == jsonArray.length() - 1) {
                    // the last entry gets no trailing comma
                    sb.append("{\"altitude\":"+altitude+",\"longitude\":"+longitude+",\"latitude\":"+latitude+"}");
                }else {
                    sb.append("{\"altitude\":"+altitude+",\"longitude\":"+longitude+",\"latitude\":"+latitude+"},");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sb.append("]");
        return sb.toString();
    }
    /**
     * Converts degrees to radians before the trigonometry. Example: two points 0.001° of latitude
     * apart on one meridian give 0.001 × π/180 × 6371 ≈ 0.1112 km, i.e. about 111 m, which passes
     * the 100 m threshold.
     */
    public double getDistance(LatLng startLatLng,LatLng endLatLng){
        double lat1 = (Math.PI/180)*startLatLng.latitude;
        double lat2 = (Math.PI/180)*endLatLng.latitude;

        double lon1 = (Math.PI/180)*startLatLng.longitude;
        double lon2 = (Math.PI/180)*endLatLng.longitude;

        // mean earth radius in km
        double R = 6371;
        // spherical law of cosines, result in km
        double d =  Math.acos(Math.sin(lat1)*Math.sin(lat2)+Math.cos(lat1)*Math.cos(lat2)*Math.cos(lon2-lon1))*R;
        // convert to metres
        return d*1000;
    }

    /**
     * The filter replaces LengthFilter's own logic entirely. dest is counted whole, including any
     * range dstart–dend being replaced, and a rejected source is dropped entirely, not truncated.
     * Example: max 6, dest "12345" and source "67" give 5 + 2 = 7 > 6, so the toast shows and
     * nothing is inserted.
     */
    public static void lengthFilter(final Context context, final EditText editText, final int max_length, final int err_msg) {
        // rejects input once the weighted length would exceed max_length
        InputFilter[] filters = { new InputFilter.LengthFilter(max_length) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                       int dend) {
                int destLen = getCharacterNum(dest.toString());
                int sourceLen = getCharacterNum(source.toString());
                if (destLen + sourceLen > max_length) {
                    Toast.makeText(context, err_msg, Toast.LENGTH_SHORT).show();
                    return "";
                }
                return source;
            }
        } };
        editText.setFilters(filters);
    }

    /**
     * @return the length of the text, with every non single-byte character counted twice
     */
    public static int getCharacterNum(final String content) {
        // null or empty counts 0. Otherwise, e.g., "ab" counts 2, and a three-character string
        // with one character above 0x7F counts 4.
        return null == content || "".equals(content) ? 0 : content.length() + getChineseNum(content);
    }

    /**
     * @return the number of characters that do not fit in a single byte
     */
    public static int getChineseNum(String s) {
        int num = 0;
        char[] myChar = s.toCharArray();
        for (int i = 0; i < myChar.length; i++) {
            // Casting to byte keeps the low 8 bits, and casting back to char sign-extends, so only
            // 0x00–0x7F survive unchanged. Example: 0xE9 becomes byte -23, then char 0xFFE9, and
            // is counted.
            if ((char) (byte) myChar[i] != myChar[i]) {
                num++;
            }
        }
        return num;
    }

    /**
     * Plain alert whose OK only dismisses it; a touch outside also closes it.
     */
    private void showDisconnect_r(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(getString(R.string.label_common_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setTitle(getString(R.string.label_common_alert));
        builder.setMessage(R.string.toast_Disconnected);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Shows the disconnect alert and sets alreadyShow. OK restarts scanning, stop first and then
     * start, but only when the Bluetooth state is Disconnected or Initialized.
     */
    private void showDisconnect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(getString(R.string.label_common_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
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
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        alreadyShow = true;

    }


    /**
     * Asks for a numeric code of up to 6 weighted characters and sends it as "CODE=<value>" to the
     * data characteristic. It is shown only when BluetoothCore reports Connected, and it dismisses
     * any earlier dialog first so only one is open.
     */
    private void showBleSettingDlg() {
        if (mCurrentDlg != null) {
            mCurrentDlg.dismiss();
        }
        if (BluetoothCore.getInstance().getBluetoothState() != BluetoothCore.BluetoothState.Connected) {
            return;
        }

       final EditText editValue = new EditText(getActivity());
        editValue.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only the ten digits are accepted, so a decimal point cannot be typed despite the decimal
        // input flag.
        editValue.setKeyListener(new NumberKeyListener() {
            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }

            @Override
            protected char[] getAcceptedChars() {
                String digits = "0123456789";
                char[] numberChars = new char[digits.length()];
                digits.getChars(0, digits.length(), numberChars, 0);
                return numberChars;
            }
        });
        lengthFilter(getActivity(), editValue, 6,R.string.passwd_length_tip);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.blt_set_repassword)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setView(editValue)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel disconnects and forgets the device and resets count_i and
                        // onceShow.
                        bluetoothCore.disConnectAndForget();
                        count_i = 0;
                        onceShow = false;
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        isClick = true;
                        value_psw = editValue.getText().toString().trim();
                        // An empty code is not sent; the device is disconnected and forgotten
                        // instead.
                        if (value_psw.isEmpty()) {
                            onceShow = false;
                            Toast.makeText(getActivity(), R.string.empty_passwd, Toast.LENGTH_LONG).show();
                            bluetoothCore.disConnectAndForget();
                        } else {
                            bluetoothCore.sendData(BleDefinedUUID.Service.DeviceService, BleDefinedUUID.Characteristic.UUID_DATA, "CODE=" + value_psw);
                            Log.e("Sen","code sent");
                            Log.e("Sen","uuid="+BleDefinedUUID.Characteristic.UUID_DATA);
                            dialog.dismiss();
                        }
                    }
                });
        mCurrentDlg = dialog.create();
        // Outside touches do not close the dialog, but setCancelable(true) still lets the back key
        // dismiss it without running either button's handler.
        mCurrentDlg.setCanceledOnTouchOutside(false);
        mCurrentDlg.show();
    }

}
