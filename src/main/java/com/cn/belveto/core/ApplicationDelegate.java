/*
 * Holds app-wide state in one eagerly created instance: the application context, private shared
 * preferences, a lazily built location database helper, the main activity, version and name
 * strings, the last known position and a location-enabled flag. Callers must run initialize with
 * the application context before getDatabaseHelper, because the helper is built from the stored
 * context. Apart from the database helper, every getter only returns what a setter or initialize
 * stored, so values read before they are set are null or false.
 */
package com.cn.belveto.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cn.belveto.utils.Constants;

public class ApplicationDelegate {

    public static final String LONGITUDE="longitude";
    public static final String LATITUDE="latitude";
    public static final String LATEST_POSITION="latestPosition";
    public static final String LATEST_POSITION_TIME="latestPositionTime";

    private boolean locationEnabled;
    private DatabaseHelper databaseHelper;
    private String versionCode;
    private String versionName;
    private String appName;
    private Double currentLongitude;
    private Double currentLatitude;
    private String currentPosition;
    private SharedPreferences preferences;

    private Activity mainActivity;
    private boolean initialized;

    private Context mContext;

    /**
     * Created when the class loads, so getInstance never returns null and all callers share this
     * one object; nothing in the class is synchronized.
     */
    private static ApplicationDelegate instance = new ApplicationDelegate();

    private ApplicationDelegate(){
    }

    public static ApplicationDelegate getInstance(){
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            // Built on the first call and reused afterwards; without a prior initialize, mContext
            // is null and this line throws NullPointerException. The DatabaseHelper constructor
            // also opens the database.
            databaseHelper = new DatabaseHelper(mContext, mContext.getFilesDir().getAbsolutePath() + "/");
        }
        return databaseHelper;
    }

    public void setDatabaseHelper(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public String getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(String currentPosition) {
        this.currentPosition = currentPosition;
    }

    public Double getCurrentLatitude() {
        return currentLatitude;
    }

    public void setCurrentLatitude(Double currentLatitude) {
        this.currentLatitude = currentLatitude;
    }

    public Double getCurrentLongitude() {
        return currentLongitude;
    }

    public void setCurrentLongitude(Double currentLongitude) {
        this.currentLongitude = currentLongitude;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize(Context applicationContext)
    {
        this.mContext = applicationContext;
        // The preferences file is named by Constants.APP_IDENTIFIER in private mode, the same
        // identifier DatabaseHelper uses for its database file name.
        this.preferences =applicationContext.getSharedPreferences(Constants.APP_IDENTIFIER, Context.MODE_PRIVATE);
        // initialized only ever turns true; calling initialize again replaces the context and the
        // preferences.
        this.initialized = true;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }
}
