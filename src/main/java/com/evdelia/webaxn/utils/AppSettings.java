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

}
