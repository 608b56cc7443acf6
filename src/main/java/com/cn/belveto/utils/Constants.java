/*
 * Holds the preferences file name, preference keys and their fixed values, and server base
 * addresses used across the app. Most entries are keys; some pair a key with its allowed values,
 * such as the unit state and its two options.
 */
package com.cn.belveto.utils;

public class Constants {

    public final static String PREFENCES_PICTURE_PATH = "picture path";
    public final static String PREFENCES_PICTURE_PATH_INTERNET = "picture path internet";
    public static final String PREFENCES_PERSONAL_MODE = "personal_mode";
    public static final String PREFENCES_LIGHT_TEXT_MODE = "light_text_mode";

    /**
     * These two are static but not final, so their values can be changed at run time.
     */
    public static String MY_BASE_URL = "http://203.0.113.10/BELVETO8ION/Model/";
    public static String MY_PIC_BASE_URL = "http://203.0.113.10/";

    public static String APP_IDENTIFIER = "BELVETO8ION";
    /**
     * Name of the private preferences file opened by MyPrefence.getMyPref; changing it points the
     * app at a different file, so values saved under the old name are no longer read there.
     */
    public static String PREFERENCES_PREFENCE_NAME = "BELVETO8ION";

    public static String PREFERENCES_ISLOGIN = "is_login";
    public static final String PREFERENCES_USER_ID = "user_id";
    public static final String PREFERENCES_USER_TOKEN = "token";
    public static String PREFERENCES_FIRST_LAUNCHING = "first_launcher";
    public static String PREFERENCES_FIRST_CONNECT = "first_connect";

    public static final String PREFERENCES_PASSWORD = "password";
    public static final String PREFERENCES_OLD_PASSWORD = "oldPassword";
    public static final String PREFERENCES_FIRST_NAME = "firstName";
    public static final String PREFERENCES_LAST_NAME = "lastName";

    /**
     * MyListViewAdapters reads this key with the mile value as default, and shows kilometres only
     * when the stored value equals the KM string exactly.
     */
    public static final String PREFERENCES_UNIT_STATE = "unit_state";
    public static final String PREFERENCES_UNIT_STATE_KM = "KM";
    public static final String PREFERENCES_UNIT_STATE_MILE = "Mile";

    public static final String PREFERENCES_DEVICE = "device_saved";
    public static final String PREFERENCES_JSON_ARRAY = "JsonArray";
    /**
     * These four values equal the bundle keys that the list adapter writes as literals when
     * opening the history screen, so a change here does not reach that code.
     */
    public static final String PREFERENCES_DISTANCE = "distance";
    public static final String PREFERENCES_TIME = "timeLong";
    public static final String PREFERENCES_NAME = "name";
    public static final String PREFERENCES_TOP_SPEED = "topSpeed";
    public static final String PREFERENCES_TIMEINTERVAL = "time";

    public static final String PREFERENCES_COLOR_RGB = "color_rgb";
    public static final String PREFERENCES_COLOR_LIANGDU = "color_liangdu";
    public static final String PREFERENCES_COLOR_JIAODU = "color_jiaodu";
    public static final String PREFERENCES_COLOR_JIAODU1 = "jiaodu1";
    public static final String PREFERENCES_COLOR_JIAODU2 = "jiaodu2";
    public static final String PREFERENCES_COLOR_JIAODU3 = "jiaodu3";
    public static final String PREFERENCES_COLOR_JIAODU4 = "jiaodu4";
    public static final String PREFERENCES_COLOR_DATA = "color_data";

    public static final String PREFERENCES_GET_FIRST_NAME = "first name";
    public static final String PREFERENCES_GET_LAST_NAME = "last name";
    public static final String PREFERENCES_FACEBOOK = "facebook";
    public static final String PREFERENCES_FACEBOOK_YES = "yes";
    public static final String PREFERENCES_FACEBOOK_NO = "no";

    public static final String PREFERENCE_LIGHT_NAME1 = "light_name1";
    public static final String PREFERENCE_LIGHT_NAME2 = "light_name2";
    public static final String PREFERENCE_LIGHT_NAME3 = "light_name3";
    public static final String PREFERENCE_LIGHT_NAME4 = "light_name4";

    public static final String PREFERENCE_LIGHT_RGB1 = "light_rgb1";
    public static final String PREFERENCE_LIGHT_RGB2 = "light_rgb2";
    public static final String PREFERENCE_LIGHT_RGB3 = "light_rgb3";
    public static final String PREFERENCE_LIGHT_RGB4 = "light_rgb4";

    public static String PREFERENCE_MODE_SELECT="mode_select";
    public static String PREFERENCE_MODE_BEGINNER="beginner";// 初级
    public static String PREFERENCE_MODE_INTERMEDIATE="intermediate"; // 中级
    public static String PREFERENCE_MODE_ADVANCED="advanced"; // 高级

    public static String PREFERENCE_AGE_FIVE="age_5"; // 5岁
    public static String PREFERENCE_AGE_EIGHT="age_8"; // 8岁
    public static String PREFERENCE_AGE_FOURTEEN="age_14"; //14岁
    public static String PREFERENCE_AGE_SELECT="age_select";



}
