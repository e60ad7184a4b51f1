package com.evdelia.webaxn.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store, kept in SharedPreferences. One instance for the process.
 */
public class AppSettings {

    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("webaxn_settings", Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    // ---- transport ----

    // ---- widgets ----

    // ---- activity ----

    // ---- device ----

    /** Set when the geofencing client confirmed the last fence removal/addition (MyGeoFenceService). */
    public void setGeofenceActive(boolean active) {
        prefs.edit().putBoolean("geofence.active", active).commit();
    }

    public boolean isGeofenceActive() {
        return prefs.getBoolean("geofence.active", false);
    }

    /** Raised by PhoneStateReceiver for every phone-state broadcast. */
    public void setPhoneStateChanged(boolean changed) {
        prefs.edit().putBoolean("phone.state_changed", changed).commit();
    }

    /** The last daily step total read and when (ms), which the step sync sends. */
    public void saveStepSnapshot(String stepCount, String timestamp) {
        prefs.edit().putString("steps.count", stepCount).putString("steps.timestamp", timestamp).commit();
    }

    public String getStepCountValue() {
        return prefs.getString("steps.count", null);
    }

    public String getTimestamp() {
        return prefs.getString("steps.timestamp", null);
    }

    public boolean isStepTrackingEnabled() {
        return prefs.getBoolean("steps.enabled", false);
    }

    public void setStepTrackingEnabled(boolean enabled) {
        prefs.edit().putBoolean("steps.enabled", enabled).commit();
    }

    /** Whether the fitness read permission was granted (StepTracker). */
    public boolean isStepAuthorized() {
        return prefs.getBoolean("steps.authorized", false);
    }

    public void setStepAuthorized(boolean authorized) {
        prefs.edit().putBoolean("steps.authorized", authorized).commit();
    }

    /** The step command's query, encoded, kept to reschedule the repeating sync. */
    public String getSavedSyncParams() {
        return prefs.getString("steps.sync_params", null);
    }

    public void setSavedSyncParams(String encodedParams) {
        prefs.edit().putString("steps.sync_params", encodedParams).commit();
    }

    public void setSyncScheduled(boolean scheduled) {
        prefs.edit().putBoolean("steps.sync_scheduled", scheduled).commit();
    }

}
