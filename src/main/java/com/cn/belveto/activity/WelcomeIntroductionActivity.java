package com.cn.belveto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.core.DiscoverActivity;
import com.cn.belveto.utils.Constants;

/**
 * Shown on the first launch only: the introduction page and a button that records the first launch
 * as done and goes on to the first connection with the vehicle.
 */
public class WelcomeIntroductionActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView mWebView;
    private Button mButton_start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_introduction);
        MyApplication.addActivity(this);
        mWebView = (WebView) findViewById(R.id.webview);
        mButton_start = (Button) findViewById(R.id.welcome_start);
        mButton_start.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.welcome_start:
                // LauncherActivity reads this key; once false, later launches go to MainActivity.
                MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_FIRST_LAUNCHING, false).commit();
                startActivity(new Intent(this, DiscoverActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mWebView.loadUrl("file:///android_asset/introduction/introduction.html");
    }
}
