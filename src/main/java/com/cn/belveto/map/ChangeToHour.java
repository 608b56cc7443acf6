package com.cn.belveto.map;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts for rides: elapsed seconds as hours, minutes and seconds, and the day and weekday of
 * an epoch time in milliseconds, in the device's time zone.
 */
public class ChangeToHour {

    /** Elapsed time shown while riding, for example 65 seconds gives "00:01:05". */
    public static String changeTomin(int seconds) {
        return change(seconds);
    }

    /** Elapsed time as "hh:mm:ss"; hours go past 24 rather than wrap. 3725 gives "01:02:05". */
    public static String change(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** The day, for example "2026-12-17". Rides of one day share this text as their header id. */
    public static String changeTimeToDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    /** The weekday name, for example "Thursday". */
    public static String changeTimeToWeek(long millis) {
        return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date(millis));
    }
}
