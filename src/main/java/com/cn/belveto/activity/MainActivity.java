/*
 * Hosts the app's three main screens as fragments under a bottom radio-button bar. It asks for
 * location, storage and related permissions when coarse location is not yet granted. onCreate
 * builds the fragment and button lists in matching index order, then picks the starting tab from
 * the "personal_mode" extra. Later taps reach onCheckedChanged, which maps the checked id to an
 * index and hands it to switchBarItem, the one place fragments are added, shown or hidden. A
 * second back press within two seconds exits through MyApplication.
 */
package com.cn.belveto.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.cn.belveto.MyApplication;
import com.cn.belveto.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "MainActivity";
    /**
     * The three tab buttons; their order in tabButtonList gives the index that switchBarItem and
     * onCheckedChanged use.
     */
    private RadioButton button_vehicle, button_sport, button_more;
    private List<RadioButton> tabButtonList;//底部导航按钮集合
    /**
     * Fragments at index 0, 1 and 2 pair with the buttons at the same index in tabButtonList, so
     * both lists must keep the same length and order.
     */
    private List<Fragment> fragmentList;
    /**
     * Holds the last transaction begun by switchBarItem; each call begins and commits a fresh one.
     */
    private FragmentTransaction transaction;
    private RadioGroup mRadio_group;
    private LinearLayout rootview;
    /**
     * Request code sent with the permission request in onCreate and passed back to
     * onRequestPermissionsResult.
     */
    private static int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 123;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are made anew below, so Android restores none of a recreated screen's fragments.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // Registers this screen with MyApplication; onBackPressed later calls MyApplication.exit.
        MyApplication.addActivity(this);
        rootview = (LinearLayout) findViewById(R.id.linearlyout);
        // Starts with the navigation bar hidden, which is the first state the click handler below
        // expects.
        rootview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        rootview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap on the root layout moves one step through hide-navigation, visible,
                // low-profile and back to hide-navigation. A flag value other than these three,
                // such as a combination of flags, matches no branch and leaves the flags
                // unchanged.
                int i = rootview.getSystemUiVisibility();
                if (i == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                    rootview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                } else if (i == View.SYSTEM_UI_FLAG_VISIBLE) {
                    rootview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else if (i == View.SYSTEM_UI_FLAG_LOW_PROFILE) {
                    rootview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        });

        // The whole list is requested in one dialog only when coarse location is missing; if it is
        // already granted, none of the others are asked for here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.GET_TASKS,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH);
        }
        // These lookups must come before initializeFragments, which copies the button references
        // into tabButtonList; done later, the list would hold nulls.
        button_vehicle = (RadioButton) findViewById(R.id.main_bottom_vehicle);
        button_sport = (RadioButton) findViewById(R.id.main_bottom_sport);
        button_more = (RadioButton) findViewById(R.id.main_bottom_more);

        mRadio_group = (RadioGroup) findViewById(R.id.main_bottom_group);
        mRadio_group.setOnCheckedChangeListener(this);
        initializeFragments();
        Intent intent = getIntent();
        if (null != intent) {
            // -1 means the extra is absent. 0, 1 and 2 select that tab; for example, 1 marks the
            // sport button selected and shows FragmentTracking. A value outside 0–2 matches no
            // tab, so switchBarItem adds and shows nothing.
            int i = intent.getIntExtra("personal_mode", -1);
            if (-1 != i) {
                isFromConnect = true;
                switch (i) {
                    case 0:
                        tabButtonList.get(0).setSelected(true);
                        tabButtonList.get(1).setSelected(false);
                        tabButtonList.get(2).setSelected(false);
                        break;
                    case 1:
                        tabButtonList.get(0).setSelected(false);
                        tabButtonList.get(1).setSelected(true);
                        tabButtonList.get(2).setSelected(false);
                        break;
                    case 2:
                        tabButtonList.get(0).setSelected(false);
                        tabButtonList.get(1).setSelected(false);
                        tabButtonList.get(2).setSelected(true);
                        break;

                    default:
                        break;
                }
                switchBarItem(i);
            } else {
                isFromConnect = false;
                // With no mode given, the first tab (FragmentVehicle) opens.
                switchBarItem(0);
            }
        }
    }

    /**
     * Builds both lists in step: index 0 is vehicle, 1 is tracking and 2 is more. Every call makes
     * new fragment instances, so it runs once per onCreate.
     */
    private void initializeFragments() {
        fragmentList = new ArrayList<>();
        fragmentList.add(new FragmentVehicle());
        fragmentList.add(new FragmentTracking());
        fragmentList.add(new FragmentMore());

        tabButtonList = new ArrayList<>(fragmentList.size());
        tabButtonList.add(button_vehicle);
        tabButtonList.add(button_sport);
        tabButtonList.add(button_more);
    }

    /**
     * Walks every index in one transaction. The chosen fragment is added on first use and shown,
     * and every other fragment already added is hidden. Fragments never chosen are never added, so
     * each tab's fragment enters the container only when first selected. Example: after tab 0 was
     * shown, switchBarItem(2) adds and shows FragmentMore, hides FragmentVehicle and leaves
     * FragmentTracking untouched.
     */
    public void switchBarItem(int num) {
        transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragmentList.size(); i++) {
            Fragment fragment = fragmentList.get(i);
            RadioButton button = tabButtonList.get(i);
            //是否被选中
            if (num == i) {
                if (fragment.isAdded()) {
                    // The fragment's onResume and onPause are called directly to tell an
                    // already-added tab it is becoming visible or hidden, since hide and show
                    // alone do not run those callbacks.
                    fragment.onResume();
                    button.setSelected(true);
                } else {
                    transaction.add(R.id.fragment_container, fragment);
                    button.setSelected(true);
                }
                transaction.show(fragment);
            } else {
                //不被选中
                if (fragment.isAdded()) {
                    fragment.onPause();
                    transaction.hide(fragment);
                    // Unchecks the radio button of each hidden tab that already has a fragment;
                    // the chosen button is only marked selected here, not checked.
                    button.setChecked(false);
                }
            }
        }
        transaction.commit();//提交事务(务必要提交)
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Time in milliseconds of the last back press that showed the exit toast; it is 0 until the
     * first press.
     */
    private long exittime;

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stays -1 when the checked id is none of the three buttons, and the range check below
        // then skips the switch.
        int position = -1;
        switch (checkedId) {
            case R.id.main_bottom_vehicle:
                position = 0;
                tabButtonList.get(0).setSelected(true);
                tabButtonList.get(1).setSelected(false);
                tabButtonList.get(2).setSelected(false);
                break;
            case R.id.main_bottom_sport:
                position = 1;
                tabButtonList.get(0).setSelected(false);
                tabButtonList.get(1).setSelected(true);
                tabButtonList.get(2).setSelected(false);
                break;
            case R.id.main_bottom_more:
                position = 2;
                tabButtonList.get(0).setSelected(false);
                tabButtonList.get(1).setSelected(false);
                tabButtonList.get(2).setSelected(true);
                break;
        }
        if (position > -1 && position < tabButtonList.size()) {
            tabButtonList.get(position).setSelected(true);
            switchBarItem(position);
        }
    }

    @Override
    public void onBackPressed() {
        // The first press, or any press more than 2000 ms after the last toast, only shows the
        // toast and records the time; a press within 2000 ms exits. Example: toast at 10000 ms and
        // next press at 11500 ms gives 1500, which is not over 2000, so MyApplication.exit runs.
        if (System.currentTimeMillis() - exittime > 2000) {
            Toast.makeText(MainActivity.this, R.string.toast_exit, Toast.LENGTH_SHORT).show();
            exittime = System.currentTimeMillis();
        } else {
            MyApplication.exit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Lets the base activity handle the result first; this method only logs the code and
        // reacts to request code 1.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "requestCode=" + requestCode);
        switch (requestCode) {
            // Only request code 1 reaches the grant check; any other code is logged above and
            // otherwise ignored.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkPermission();
                    } else {
                        Log.d(TAG, "权限被拒绝--onRequestPermissionsResult");
                    }
                }
                break;
        }
    }

    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
        }
    }

    /**
     * Records whether the screen was opened with a "personal_mode" extra; onCreate sets it.
     */
    private boolean isFromConnect = false;


}
