/*
 * Shows the signed-in user's stored first name and e-mail, and on logout clears the login state
 * and closes. Both values come from MyApplication.preferences, which the application's onCreate
 * must set up before this screen opens. Logout writes through the same preferences object, so the
 * other screens see the change.
 */
package com.cn.belveto.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.utils.Constants;

/**
 * Shows who is signed in and logs out: clears the login keys and the stored picture paths.
 */
public class AccountSettingActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImage_back;
    private TextView mText_title;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        // Registered so MyApplication.exit() can finish this screen along with the others.
        MyApplication.addActivity(this);
        preferences = MyApplication.preferences;
        mImage_back = (ImageView) findViewById(R.id.normal_top_bar_back);
        mText_title = (TextView) findViewById(R.id.normal_top_bar_title);
        mText_title.setText(R.string.account_title);
        ((TextView) findViewById(R.id.account_first_name)).setText(preferences.getString(Constants.PREFERENCES_FIRST_NAME, ""));
        ((TextView) findViewById(R.id.account_email)).setText(preferences.getString(Constants.PREFERENCES_NAME, ""));
        mImage_back.setOnClickListener(this);
        findViewById(R.id.account_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.normal_top_bar_back:
                finish();
                break;
            case R.id.account_logout:
                // The login flag is set to false, not removed, and every key the login screen
                // writes is removed, both picture paths included, so the next user starts without
                // the previous avatar. commit() writes synchronously before finish().
                preferences.edit().putBoolean(Constants.PREFERENCES_ISLOGIN, false)
                        .remove(Constants.PREFERENCES_USER_TOKEN)
                        .remove(Constants.PREFERENCES_USER_ID)
                        .remove(Constants.PREFERENCES_NAME)
                        .remove(Constants.PREFERENCES_FIRST_NAME)
                        .remove(Constants.PREFERENCES_PASSWORD)
                        .remove(Constants.PREFENCES_PICTURE_PATH)
                        .remove(Constants.PREFENCES_PICTURE_PATH_INTERNET)
                        .commit();
                finish();
                break;
        }
    }
}
