/*
 * Shows the app's installed version name under a top bar whose back arrow closes the screen.
 */
package com.cn.belveto.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.belveto.R;

public class AppVersionActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AppVersionActivity";

    private ImageView mImage_back;
    private TextView mText_title;
    private TextView mText_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_version);
        mImage_back = (ImageView) findViewById(R.id.normal_top_bar_back);
        mText_title = (TextView) findViewById(R.id.normal_top_bar_title);
        mText_version = (TextView) findViewById(R.id.app_version_name);
        mText_title.setText(getString(R.string.pages_app_version));
        mImage_back.setOnClickListener(this);

        // Stays null if the package lookup fails. The format then gets an empty string, so the
        // screen shows the label with no version instead of the word null.
        String versionName = null;
        try {
            // Looking up its own package name reads this app's manifest data; flags 0 asks for no
            // extra information.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "own package not found", e);
        }
        mText_version.setText(getString(R.string.pages_version_name, versionName == null ? "" : versionName));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.normal_top_bar_back:
                finish();
                break;
        }
    }
}
