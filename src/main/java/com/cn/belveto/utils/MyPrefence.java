/*
 * Returns the app's preferences file, opened by its fixed name in private mode.
 */
package com.cn.belveto.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPrefence {

    public static SharedPreferences getMyPref(Context context) {

        return context.getSharedPreferences(
                Constants.PREFERENCES_PREFENCE_NAME, Context.MODE_PRIVATE);

    }

}
