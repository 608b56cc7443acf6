package com.cn.belveto.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.belveto.R;

/**
 * A More tab page like the introduction: top bar with back and title, and one asset page in a
 * WebView. Subclasses name the title and the page.
 */
public abstract class AssetPageActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImage_back;
    private TextView mText_title;
    private WebView mWebView;

    protected abstract int titleId();

    /** Path of the page under file:///android_asset/. */
    protected abstract String page();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same top bar and WebView as the introduction page, so its layout is shared.
        setContentView(R.layout.activity_introduction);
        mImage_back = (ImageView) findViewById(R.id.normal_top_bar_back);
        mText_title = (TextView) findViewById(R.id.normal_top_bar_title);
        mWebView = (WebView) findViewById(R.id.webview);
        mText_title.setText(getString(titleId()));
        mImage_back.setOnClickListener(this);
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
        mWebView.loadUrl("file:///android_asset/" + page());
    }
}
