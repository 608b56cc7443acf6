/*
 * Returns the primary language from the resource configuration. On Android 7.0 (API 24, N) and
 * later it takes the first entry of the locale list. Before that it uses the single locale field.
 */
package com.cn.belveto.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class SystemUtility {

    /**
     * The device's language as a Locale language code, e.g. "en".
     */
    public static String getLocaleLanguage(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = configuration.getLocales().get(0);
        } else {
            locale = configuration.locale;
        }
        return locale.getLanguage();
    }
}
