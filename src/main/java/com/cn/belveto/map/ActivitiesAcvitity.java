/*
 * Shows the signed-in user's recorded activities in a sticky-header pull list, fetched page by
 * page from a server with Volley. onCreate wires the views, then initEvent sends the first request
 * only when preferences mark the user as logged in and a network is available. post() sends the
 * user id with the offset limit and page size, parses each returned activity and its track points
 * into mList, and sets a new adapter. Pull-to-refresh resets limit to zero and load-more sets it
 * to the row count, both after a two second delay. The map callback only sets up the location
 * layer.
 */
package com.cn.belveto.map;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.utils.Constants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesAcvitity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback,StickyListHeadersListView.IXListViewListener, AbsListView.OnScrollListener {

    private ImageView mImage_back;
    private TextView mText_title;
    private ConnectivityManager cm;
    private NetworkInfo networkInfo;
    private boolean isLogin;
    private SharedPreferences preferences;
    private String id;

    /**
     * Offset sent as limit: 0 asks for the first page, otherwise it is the number of rides already
     * in mList.
     */
    private int limit = 0;
    /**
     * Page size sent with every request; nothing changes it.
     */
    private int size=10;
    private List<ActivitiesInfo.ActivitiesBean> mList;
    private MyListViewAdapters myAdapter;
    private StickyListHeadersListView mListview;
    private static final String TAG = "ActivitiesAcvitity";
    Map<String, String> map;

    String url = "http://203.0.113.10/app/getActivity.php";
    private String email;
    private ActivitiesInfo.ActivitiesBean.LocationBean locationBean;
    private List<ActivitiesInfo.ActivitiesBean.LocationBean> locationBeanList;
    private GoogleMap mMap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities_acvitity);
        MyApplication.addActivity(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView();
        initEvent();


    }

    Intent intent;

    private void initView() {
        mText_title = (TextView) findViewById(R.id.normal_top_bar_title);
        mImage_back = (ImageView) findViewById(R.id.normal_top_bar_back);
        mListview = (StickyListHeadersListView) findViewById(R.id.listView);


        // Reads the shared MyApplication.preferences, so it must be set before this activity
        // starts; user_id is read only when logged in, leaving id null otherwise.
        preferences = MyApplication.preferences;
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        cm= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (isLogin) {
             id=preferences.getString("user_id","");
        }
        mList = new ArrayList<>();
        locationBeanList = new ArrayList<>();

    }

    private void initEvent() {
        mText_title.setText(R.string.activities_title);
        mImage_back.setOnClickListener(this);
        mListview.setMyScrollListener(this);
        // listview设置属性
        mListview.setPullRefreshEnable(true);
        mListview.setPullLoadEnable(true);
        // Routes the pull gestures to onRefresh and onLoadMore below.
        mListview.setXListViewListener(this);
        if (isLogin){
            // The network check happens only for this first load; refresh and load-more post
            // without it, and their failures then reach onErrorResponse.
            networkInfo=cm.getActiveNetworkInfo();
            if (networkInfo!=null&&networkInfo.isAvailable()){
                post();
            }else{
                Toast.makeText(this,R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this,R.string.un_login_toast, Toast.LENGTH_SHORT).show();
        }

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

    @Override
    protected void onStart() {
        super.onStart();

    }

    private static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private void post(){
        // Overwrites the url field on every call with the base URL plus the route, so the field's
        // initial value is never requested.
        url=Constants.MY_BASE_URL+"activityRoute.php";
        map=new HashMap<>();
        map.put("id",id);
        map.put("limit",String.valueOf(limit));
        map.put("size",String.valueOf(size));
        // Sent as form fields through getParams below: id, limit, size and method=get, even though
        // the HTTP method is POST.
        map.put("method","get");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d(TAG, "s====" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    // Status "0" marks success; any other value shows the server's error text.
                    // Reading a missing key throws JSONException, which is caught below.
                    if (object.getString("status").equals("0")) {
                        JSONArray jsonArray = object.getJSONArray("activity");
                        // A page from offset 0 (first load or refresh) replaces what was loaded.
                        if (limit == 0) {
                            mList.clear();
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ActivitiesInfo.ActivitiesBean activities = new ActivitiesInfo.ActivitiesBean();
                            // Server keys map onto bean fields with different names: time goes
                            // into timeInterval and timeLong goes into time.
                            activities.setDistance(jsonObject.getString("distance"));
                            activities.setTimeInterval(jsonObject.getString("time"));
                            activities.setTime(jsonObject.getString("timeLong"));
                            activities.setTopSpeed(jsonObject.getString("topSpeed"));

                            JSONArray location = jsonObject.getJSONArray("location");

                            // each activity keeps only its own track points
                            locationBeanList = new ArrayList<>();

                            for (int j = 0; j < location.length(); j++) {
                                JSONObject jsonObject1 = location.getJSONObject(j);
                                //经度
                                String longitude = jsonObject1.getString("longitude");
                                //纬度
                                String latitude = jsonObject1.getString("latitude");
                                //海拔
                                String altitude = jsonObject1.getString("altitude");

                                // Each point keeps longitude, latitude and altitude as the strings
                                // the server sent.
                                locationBean=new ActivitiesInfo.ActivitiesBean.LocationBean();


                                    locationBean.setAltitude(altitude);
                                    locationBean.setLatitude(latitude);
                                    locationBean.setLongitude(longitude);

                                locationBeanList.add(locationBean);
                            }

                            activities.setLocation(locationBeanList);
                            // Pages from a later offset are appended to what
                            // was already loaded.
                            mList.add(activities);
                        }

                    // A new adapter over the same mList replaces the previous one on every
                    // success; after a second full page mList holds 20 rides and the adapter
                    // covers all 20.
                    myAdapter=new MyListViewAdapters(ActivitiesAcvitity.this,mList);
                        myAdapter.notifyDataSetChanged();
                        mListview.setAdapter(myAdapter);

                    } else {

                        Toast.makeText(ActivitiesAcvitity.this,object.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A JSON error stops parsing the page; rides already added stay in mList, but
                    // no new adapter is set for them.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network errors are logged and shown. The list and the pull indicators are left
                // as they were.
                Log.e("volleyerror", "erro2");
                Toast.makeText(ActivitiesAcvitity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returns the field, not a copy taken in post(), so Volley sends whatever map the
                // latest post() call stored at the moment it reads the parameters.
                return map;

            }
        };
        // Volley answers asynchronously on the main thread, so code after a post() call runs
        // before this response is handled.
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);


    }
    @Override
    public void onMapReady(GoogleMap googleMap) {

            // 初始化地图Manager对象
            mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        //动态获取权限
        int hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        // Without fine location permission the method asks for it on API 23 and above with request
        // code 1, and returns without turning on the my-location layer; older versions only log.
        if(hasLocationPermission != PackageManager.PERMISSION_GRANTED){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
            Log.d(TAG, "申请权限！--onClick");
            return;
        }

       if (mMap!= null) {
           Log.d(TAG, "有权限--onClick");
           checkPermission();
            // Reached only with the permission granted; turns on the my-location layer, its button
            // and all map gestures.
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setAllGesturesEnabled(true);
       }
    }

    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }



    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * 停止刷新
     */
    private void onLoad() {

        // Stops both pull indicators and stamps the header time; callers run it right after
        // post(), so the indicators stop before the response arrives.
        mListview.stopRefresh();
        mListview.stopLoadMore();
        mListview.setRefreshTime("Just Now");

    }

    @Override
    public void onRefresh() {
        // Both pull handlers wait two seconds through the static mHandler before acting.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                limit = 0;
                post();
                // Sets the adapter from the previous response again; the refreshed data arrives
                // later through onResponse.
                mListview.setAdapter(myAdapter);
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // The offset is the number of rides already held.
                limit = mList.size();
                // With 10 rides held, the request sends limit 10 and size 10, and because limit is
                // not 0 the response appends to mList.
                post();
                // No adapter yet when no page has arrived (signed out or offline).
                if (myAdapter != null) {
                    // Runs before the new page arrives, so it redraws only the rows already held.
                    myAdapter.notifyDataSetChanged();
                }
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
