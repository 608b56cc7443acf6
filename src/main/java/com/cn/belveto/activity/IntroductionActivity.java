/*
 * Shows the bundled introduction HTML from the app's assets in a WebView under the shared top bar,
 * whose back arrow finishes the activity.
 */
package com.cn.belveto.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.belveto.R;

public class IntroductionActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImage_back;
    private TextView mText_title;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        initView();
        initEvent();
    }

    private void initEvent() {
        mText_title.setText(getString(R.string.introduction));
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
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loading in onStart rather than onCreate reloads the asset page each time the activity
        // comes back to the foreground.
        mWebView.loadUrl("file:///android_asset/introduction/introduction.html");
    }
}
