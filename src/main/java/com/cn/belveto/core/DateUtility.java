package com.cn.belveto.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text as SQLite's datetime() reads it. A new SimpleDateFormat each call, as it is not
 * thread-safe; Locale.US keeps the digits ASCII whatever the device language.
 */
public class DateUtility {

    private static final String LONG_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String SHORT_FORMAT = "yyyy-MM-dd";

    public static String dateToLongString(Date date) {
        return new SimpleDateFormat(LONG_FORMAT, Locale.US).format(date);
    }

    public static String dateToShortString(Date date) {
        return new SimpleDateFormat(SHORT_FORMAT, Locale.US).format(date);
    }

    /**
     * Returns null for null or text that is not "yyyy-MM-dd HH:mm:ss".
     */
    public static Date stringToLongDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(LONG_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
