package com.cn.belveto;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cn.belveto.utils.MyPrefence;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the shared preferences and the Volley queue, and the open activities so exit() can close
 * them all.
 */
public class MyApplication extends Application {

    public static SharedPreferences preferences;
    public static RequestQueue queue;
    private static List<Activity> activityList = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = MyPrefence.getMyPref(this);
        queue = Volley.newRequestQueue(this);
    }

    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * Finishes every added activity that is still alive. The process is left running.
     */
    public static void exit() {
        for (Activity activity : activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }
}
