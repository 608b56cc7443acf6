/*
 * Shows a video page inside a WebView under a back-button title bar. onCreate finds the views and
 * sets the title, and onStart sets the WebView to fit the page to the screen width. onStart then
 * loads the page again, so the page starts over each time the screen becomes visible again.
 */
package com.cn.belveto.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.belveto.R;
import com.cn.belveto.utils.SystemUtility;

public class VideoActivity extends AppCompatActivity implements View.OnClickListener {

	private ImageView mImage_back;
	private TextView mText_title;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		initView();
		initEvent();
	}

	private void initEvent() {
		mText_title.setText(getString(R.string.more_videos));
		mImage_back.setOnClickListener(this);
	}

	private void initView() {
		mImage_back = (ImageView) findViewById(R.id.normal_top_bar_back);
		mText_title = (TextView) findViewById(R.id.normal_top_bar_title);
		mWebView = (WebView) findViewById(R.id.webview);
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
	protected void onStart() {
		super.onStart();
		// The settings are reapplied on every start; applying them again to the same WebView
		// changes nothing.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
		webSettings.setUseWideViewPort(true);// 将图片调整到适合webview的大小
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		SystemUtility.getLocaleLanguage(this);
		mWebView.loadUrl("http://m.youku.com/video/id_XMTM2NzgwODY2NA==.html?refer=pc-sns-1&x=&from=groupmessage&isappinstalled=0");
	}
}
