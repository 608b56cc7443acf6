/*
 * Shows the customer-service screen with a back button, a call button and an email row. Tapping
 * call dials the support number directly when CALL_PHONE is granted; otherwise it asks for that
 * permission, and onRequestPermissionsResult places the call once it is granted. The email row
 * opens a mail composer and then closes this screen.
 */
package com.cn.belveto.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn.belveto.R;

public class ServiceActivity extends AppCompatActivity implements View.OnClickListener {

	private ImageView mImage_back;
	private TextView mText_title;
	private ImageButton imageButton_call;
	private RelativeLayout mRl_email;
	/**
	 * Request code linking the CALL_PHONE request in onClick to its handling in
	 * onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);
		initView();
		initEvent();
	}

	private void initEvent() {
		mText_title.setText(getString(R.string.customer_service));
		mImage_back.setOnClickListener(this);
		imageButton_call.setOnClickListener(this);
		mRl_email.setOnClickListener(this);

	}

	private void initView() {
		mImage_back = (ImageView) findViewById(R.id.normal_top_bar_back);
		mText_title = (TextView) findViewById(R.id.normal_top_bar_title);
		imageButton_call = (ImageButton) findViewById(R.id.service_iv);
		mRl_email = (RelativeLayout) findViewById(R.id.rl_email);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.normal_top_bar_back:
				finish();
				break;
			case R.id.service_iv:
				// 判断权限是否已经授予
				if (ContextCompat.checkSelfPermission(
						this, Manifest.permission.CALL_PHONE)
						!= PackageManager.PERMISSION_GRANTED) {
					// 没有权限，需要申请这个权限
					ActivityCompat.requestPermissions(
							this, new String[]{Manifest.permission.CALL_PHONE},
							MY_PERMISSIONS_REQUEST_CALL_PHONE);
				} else {//有权限直接调用系统拨号
					callPhone();
				}

				break;
			case R.id.rl_email:
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:support@company.example")); // only
																			// email
																			// apps
																			// should
																			// handle
																			// this
				startActivity(intent);
				// finish runs only after startActivity returns; if no app can handle the mailto
				// intent, startActivity throws ActivityNotFoundException and the screen stays
				// open.
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * 拨打电话
	 */
	public void callPhone() {
		// 意图：想干什么事
		// 动作：拨打电话
		Intent intent = new Intent(Intent.ACTION_CALL);
		// 数据：电话号码
		Uri data = Uri.parse("tel:555-010-0000");
		// ACTION_CALL places the call without a confirmation step and needs CALL_PHONE.
		intent.setData(data);
		// 检查权限
		if (ActivityCompat.checkSelfPermission(ServiceActivity.this, Manifest.permission.CALL_PHONE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Returns silently instead of letting startActivity throw a SecurityException when the
			// permission is missing, for example when it was revoked after being granted.
			return;
		}
		startActivity(intent);
	}

	/*
	 * 判断用户是否允许该权限
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array (a cancelled dialog) or a denial leaves the screen without
		// calling; other request codes go to the base class.
		if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callPhone();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}
}
