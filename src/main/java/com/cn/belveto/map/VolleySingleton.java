package com.cn.belveto.map;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import com.cn.belveto.MyApplication;

/**
 * Sends requests through the application's one Volley queue, MyApplication.queue, creating it
 * there if the application has not done so yet.
 */
public class VolleySingleton {

    private static VolleySingleton volleySingleton;

    private VolleySingleton() {
    }

    public static synchronized VolleySingleton getVolleySingleton(Context context) {
        if (MyApplication.queue == null) {
            MyApplication.queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        if (volleySingleton == null) {
            volleySingleton = new VolleySingleton();
        }
        return volleySingleton;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        MyApplication.queue.add(request);
    }
}
