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

    /** A property the server or the app set, such as "serverimageurl", "group" or "serviceproxyurl"; null when unset. */
    public String getProperty(String key) {
        return prefs.getString("property." + key, null);
    }

    public void setProperty(String key, String value) {
        prefs.edit().putString("property." + key, value).apply();
    }

    /** 0 sends request bodies in plain; any other version encrypts them and sends X-Cookie. */
    public int getKeyVersion() {
        return prefs.getInt("keyversion", 0);
    }

    public void setKeyVersion(int keyVersion) {
        prefs.edit().putInt("keyversion", keyVersion).apply();
    }

    /** 0: keys made per request and sent in X-Cookie; otherwise the stored secret key and nonce. */
    public int getCipherMode() {
        return prefs.getInt("ciphermode", 0);
    }

    public void setCipherMode(int cipherMode) {
        prefs.edit().putInt("ciphermode", cipherMode).apply();
    }

    public boolean isCompressionEnabled() {
        return prefs.getBoolean("compression", false);
    }

    public void setCompressionEnabled(boolean enabled) {
        prefs.edit().putBoolean("compression", enabled).apply();
    }

    public boolean isProxyEnabled() {
        return prefs.getBoolean("proxy", false);
    }

    /** Made once at random and kept. */
    public synchronized String getUniqueId() {
        String id = prefs.getString("uniqueid", null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("uniqueid", id).apply();
        }
        return id;
    }

    /** The push token, "" until one is stored. */
    public String getDeviceToken() {
        return prefs.getString("devicetoken", "");
    }

    /** The server's session id, "" until one is stored. */
    public String getSessionId() {
        return prefs.getString("sessionid", "");
    }

    /** The app's version name, as the package manager knows it. */
    public String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Number of 16-character key parts of the AES keys (1: AES-128, 2: AES-256). */
    public int getCookieSize() {
        return prefs.getInt("cookiesize", 1);
    }

    public void setCookieSize(int size) {
        prefs.edit().putInt("cookiesize", size).apply();
    }

    // ---- widgets ----

    // ---- activity ----

    // ---- device ----

}
