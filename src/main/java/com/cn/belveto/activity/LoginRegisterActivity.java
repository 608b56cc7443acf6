/*
 * Signs the user in. A tap first checks the form and the network, then post() sends e-mail,
 * password and method to user.php through Volley. On status "0" the reply's session keys go into
 * the shared preferences and the screen closes. post() stores the email field and the map, and the
 * response listener and getParams() read them later, so both always hold the values of the latest
 * tap.
 */
package com.cn.belveto.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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
import com.cn.belveto.map.VolleySingleton;
import com.cn.belveto.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with e-mail and password (user.php, method Elogin) and keeps what the other screens read:
 * the login flag, e-mail, first name, token, user id and the picture's address on the server.
 */
public class LoginRegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LoginRegisterActivity";
    private ImageView mImage_back;
    private TextView mText_title;
    private EditText mEdit_email, mEdit_pwd;
    private ConnectivityManager cm;
    private SharedPreferences preferences;
    /**
     * Form fields of the request; Volley calls getParams() for this map when it builds the POST
     * body.
     */
    Map<String, String> map;
    /**
     * Saved when the request is sent, so the listener stores the address that was sent even if the
     * field is edited before the reply arrives.
     */
    String email, pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        MyApplication.addActivity(this);
        initView();
        initEvent();
    }

    private void initView() {
        mImage_back = (ImageView) findViewById(R.id.normal_top_bar_back);
        mText_title = (TextView) findViewById(R.id.normal_top_bar_title);
        mEdit_email = (EditText) findViewById(R.id.login_email);
        mEdit_pwd = (EditText) findViewById(R.id.login_password);
        preferences = MyApplication.preferences;
        // Kept so connectivity can be checked before each request.
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void initEvent() {
        mText_title.setText(R.string.account_login);
        mImage_back.setOnClickListener(this);
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.login_sign_up).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.normal_top_bar_back:
                finish();
                break;
            case R.id.login_sign_up:
                // CLEAR_TOP reuses a SignUpActivity already in the back stack and finishes the
                // screens above it, instead of stacking a second copy.
                startActivity(new Intent(this, SignUpActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.login_button:
                // Both fields must be non-empty; if either is empty, the empty-field message is
                // shown and nothing is sent.
                if (TextUtils.isEmpty(mEdit_email.getText()) || TextUtils.isEmpty(mEdit_pwd.getText())) {
                    Toast.makeText(this, R.string.sign_up_email_empty, Toast.LENGTH_SHORT).show();
                } else if (!mEdit_email.getText().toString().contains("@")) {
                    Toast.makeText(this, R.string.sign_up_email_error, Toast.LENGTH_SHORT).show();
                } else {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    // With no active network, or one that is not available, the request is never
                    // built and a toast is shown.
                    if (networkInfo == null || !networkInfo.isAvailable()) {
                        Toast.makeText(this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
                    } else {
                        post();
                    }
                }
                break;
        }
    }

    private void post() {
        String url = Constants.MY_BASE_URL + "user.php";
        // Trimmed before sending, so leading or trailing spaces are not part of the e-mail or
        // password sent.
        email = mEdit_email.getText().toString().trim();
        pwd = mEdit_pwd.getText().toString().trim();
        map = new HashMap<>();
        map.put("email", email);
        map.put("password", pwd);
        map.put("method", "Elogin");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d(TAG, "s_login=" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    // Status "0" means success; any other status shows the server's "error" text.
                    // A missing key makes getString throw, and the catch below only logs it.
                    if (object.getString("status").equals("0")) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(Constants.PREFERENCES_ISLOGIN, true);
                        editor.putString(Constants.PREFERENCES_NAME, email);
                        // optString gives "" when firstName is absent, so the login still goes
                        // through. Token and id use getString, so a missing one throws before
                        // commit and none of these edits is saved.
                        editor.putString(Constants.PREFERENCES_FIRST_NAME, object.optString("firstName"));
                        editor.putString(Constants.PREFERENCES_USER_TOKEN, object.getString("token"));
                        editor.putString(Constants.PREFERENCES_USER_ID, object.getString("id"));
                        // the More tab loads the avatar from here when there is no local picture
                        if (TextUtils.isEmpty(object.optString("picture"))) {
                            editor.remove(Constants.PREFENCES_PICTURE_PATH_INTERNET);
                        } else {
                            // Stored as a full address: MY_PIC_BASE_URL followed by the relative
                            // path from the reply.
                            editor.putString(Constants.PREFENCES_PICTURE_PATH_INTERNET,
                                    Constants.MY_PIC_BASE_URL + object.getString("picture"));
                        }
                        // commit() writes synchronously, so the keys are in place when the
                        // previous screen resumes after finish().
                        editor.commit();
                        finish();
                    } else {
                        Toast.makeText(LoginRegisterActivity.this, object.getString("error"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or lacks status, token or id, ends here with only
                    // a stack trace; the user sees no message.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "login failed: " + volleyError);
                // Any Volley failure, such as a timeout or an HTTP error status, shows the same
                // network message.
                Toast.makeText(LoginRegisterActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return map;
            }
        };
        // Sent through VolleySingleton's queue, not MyApplication.queue.
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }
}
