/*
 * Splash screen that checks for Bluetooth hardware, on Android 6.0 and later asks for coarse
 * location permission, asks the user to switch Bluetooth on when it is off, and binds the
 * Bluetooth service when no singleton instance exists yet. It then fades in the launcher image,
 * and the end of that fade drives navigation. onCreate fills mBluetoothAdapter and preferences,
 * and onStart and startMainActivity depend on both. startMainActivity picks the next screen from a
 * stored first-launch flag and finishes this activity, so the splash is never left on the back
 * stack.
 */
package com.cn.belveto.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.bluetooth.LFBluetootService;
import com.cn.belveto.utils.Constants;

public class LauncherActivity extends AppCompatActivity {
	//蓝牙标识
	private static final int REQUEST_ENABLE_BT = 2;
	//蓝牙适配器
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Set to true only when the package manager reports the Bluetooth LE feature; otherwise it
	 * keeps its false default.
	 */
	private boolean isBLE = false;
	/**
	 * Both read from shared preferences in onCreate, defaulting to false when the key is absent.
	 */
	private boolean isLogin, isFirstConnect;
	private SharedPreferences preferences;
	private LFBluetootService lfBluetootService;
	// 是否调用过 bindService
	private boolean isBound = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lancher);
		MyApplication.addActivity(this);

		preferences = MyApplication.preferences;
		isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
		isFirstConnect = preferences.getBoolean(Constants.PREFERENCES_FIRST_CONNECT, false);
		// May be null when the service has not been created yet; onStart then binds it and the
		// connection callback fills this field.
		lfBluetootService = LFBluetootService.getInstance();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// 判断手机是否支持蓝牙
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.no_bt_device, Toast.LENGTH_LONG).show();
			finish();
		} else {
			PackageManager pm = this.getPackageManager();
			// This local shadows the field, and the field is only ever switched to true, never
			// back.
			boolean isBLE = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			if (isBLE)
				this.isBLE = true;
		}
	}

	public void onStart() {
		super.onStart();

		// 6.0以上手机定位服务权限申请
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						18);
			}
		}

		// 如果本地蓝牙没有开启，则开启
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}

		// 绑定蓝牙服务
		if (lfBluetootService == null) {
			Intent gattServiceIntent = new Intent(this, LFBluetootService.class);
			bindService(gattServiceIntent, serviceConnectionBle, BIND_AUTO_CREATE);
			// Records that bindService ran so onDestroy unbinds only in that case, since unbinding
			// a connection that was never bound would fail.
			isBound = true;
		}

		ImageView image = (ImageView) findViewById(R.id.launcher_image);
		// Fades from 10% to full opacity over 3000 ms, and the end callback triggers navigation,
		// so the splash lasts about three seconds.
		AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
		fadeIn.setDuration(3000);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startMainActivity();
			}
		});
		image.setAnimation(fadeIn);

	}

	// 蓝牙连接服务
	private final ServiceConnection serviceConnectionBle = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// A false result from initialize closes the splash before the fade can open the next
			// screen.
			lfBluetootService = ((LFBluetootService.LocalBinder) service).getService();
			if (!lfBluetootService.initialize()) {
				finish();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			lfBluetootService = null;
		}
	};

	private void startMainActivity() {

		// Defaults to true, so a fresh install with no stored key goes to the introduction screen.
		boolean isFirstLaunching = preferences.getBoolean(Constants.PREFERENCES_FIRST_LAUNCHING, true);
		if (isFirstLaunching == true) {
			startActivity(new Intent(this, WelcomeIntroductionActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		} else {
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		finish();
	}

	protected void onDestroy() {
		super.onDestroy();
		// serviceConnectionBle is final and always set, so isBound is the deciding check here.
		if (isBound && serviceConnectionBle != null) {
			unbindService(serviceConnectionBle);
		}

	}

}
