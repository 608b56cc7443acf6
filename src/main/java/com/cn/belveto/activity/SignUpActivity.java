/*
 * Registers a new account. onClick validates the form, and post sends it as a form-encoded POST
 * through the shared Volley queue. On success, the response listener stores the returned session
 * in MyApplication.preferences before opening MainActivity. The checks run in a fixed order, each
 * failure with its own toast: empty name, email or password, then a missing "@", a password
 * mismatch and finally no usable network. The skip button just closes the screen.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

public class SignUpActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "SignUpActivity";
    private Button mButtonSign;
    private EditText mEdit_name, mEdit_email, mEdit_pwd, mEdit_pwd_again;
    /**
     * Refreshed on each sign-up tap, so the network check reflects the state at tap time.
     */
    private NetworkInfo networkInfo;
    private SharedPreferences preferences;
    private ConnectivityManager cm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        MyApplication.addActivity(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initView();
        initEvent();
    }

    private void initEvent() {
        mButtonSign.setOnClickListener(this);
        findViewById(R.id.skip).setOnClickListener(this);
    }

    private void initView() {
        mButtonSign = (Button) findViewById(R.id.button_sign_up);
        mEdit_name = (EditText) findViewById(R.id.et_username);
        mEdit_email = (EditText) findViewById(R.id.et_email);
        mEdit_pwd = (EditText) findViewById(R.id.et_password);
        mEdit_pwd_again = (EditText) findViewById(R.id.et_password_again);
        // Shares the application-wide preferences that the response handler writes the login state
        // into.
        preferences = MyApplication.preferences;
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_sign_up://注册
                // The repeated password is not checked for emptiness here; an empty repeat fails
                // the equality test below instead.
                if (!TextUtils.isEmpty(mEdit_name.getText()) && !TextUtils.isEmpty(mEdit_email.getText()) && !TextUtils.isEmpty(mEdit_pwd.getText())) {
                    // Any text containing "@", such as "a@", passes.
                    if (mEdit_email.getText().toString().contains("@")) {
                        networkInfo = cm.getActiveNetworkInfo();
                        if (!mEdit_pwd.getText().toString().equals(mEdit_pwd_again.getText().toString())) {
                            Toast.makeText(this, R.string.sign_up_password_mismatch, Toast.LENGTH_SHORT).show();
                        } else if (networkInfo == null || !networkInfo.isAvailable()) {
                            Toast.makeText(this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
                        } else {
                            post();
                        }
                    } else {
                        Toast.makeText(this, R.string.sign_up_email_error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.sign_up_email_empty, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.skip:
                finish();
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Kept as fields rather than locals because the anonymous listeners and getParams read them
     * after post returns; a second tap before the reply overwrites them.
     */
    Map<String, String> map;
    String email, pwd, firstName;
    private SharedPreferences.Editor editor;

    private void post() {
        String url = Constants.MY_BASE_URL + "user.php";
        // Values are trimmed here but validated untrimmed, so a name of only spaces passes onClick
        // and is sent as an empty string; the password match also compares untrimmed text.
        email = mEdit_email.getText().toString().trim();
        pwd = mEdit_pwd.getText().toString().trim();
        firstName = mEdit_name.getText().toString().trim();
        map = new HashMap<>();
        map.put("email", email);
        map.put("firstName", firstName);
        map.put("lastName", "");
        map.put("password", pwd);
        map.put("method", "Eregister");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d(TAG, "s_lgoin=" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    // A "status" of "0" means success; any other value shows the server's "error"
                    // text. A missing "status" or "error" key, or a body that is not JSON, throws
                    // JSONException and ends in the generic server_error toast.
                    if (object.getString("status").equals("0")) {
                        editor = preferences.edit();
                        editor.putString("name", email);
                        editor.putString("firstName", firstName);
                        // optString gives an empty string when "token" or "id" is absent, so a
                        // success reply without them still marks the user logged in.
                        editor.putString(Constants.PREFERENCES_USER_TOKEN, object.optString("token"));
                        editor.putString(Constants.PREFERENCES_USER_ID, object.optString("id"));
                        editor.putString("facebook", "no");
                        editor.putBoolean(Constants.PREFERENCES_ISLOGIN, true);
                        // commit writes synchronously, so MainActivity, started next, sees the
                        // stored login.
                        editor.commit();
                        // CLEAR_TOP removes any activities above an existing MainActivity in the
                        // task, and finish then drops this screen as well.
                        startActivity(new Intent(SignUpActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    } else {
                        Toast.makeText(SignUpActivity.this,
                                object.getString("error"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SignUpActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("volleyerror", "erro2");
                // Any Volley failure, including timeouts and HTTP error codes, is reported with
                // the network toast.
                Toast.makeText(SignUpActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {

                // Volley calls this when it builds the request body, encoding the map as form
                // fields.
                return map;
            }
        };

        // The request runs asynchronously; Volley delivers both listeners on the main thread,
        // which is why they can show toasts and start activities.
        VolleySingleton.getVolleySingleton(SignUpActivity.this).addToRequestQueue(stringRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
