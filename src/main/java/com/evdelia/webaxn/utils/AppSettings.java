/*
 * Wraps one private SharedPreferences file. Server-sent settings are strings stored under
 * "property." plus their name. Typed getters read them back and turn a missing or unparsable value
 * into a fixed fallback, usually -1. The app's own state (ids, tokens, permission requests, push,
 * step and geofence flags) uses plain keys of its own type. Getters read the store on every call,
 * so a value is visible as soon as it is set.
 */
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
        // MODE_PRIVATE keeps the file to this app. Every key below lives in this one file, so key
        // names must not collide.
        prefs = this.context.getSharedPreferences("webaxn_settings", Context.MODE_PRIVATE);
    }

    /**
     * Any context may be passed; only the first call's application context is kept.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /** A property the server or the app set, such as "serverimageurl", "group" or "serviceproxyurl"; null when unset. */
    public String getProperty(String key) {
        // The "property." prefix keeps server properties apart from the app's own keys. For
        // example, setProperty("proxy", …) does not touch the boolean "proxy" that isProxyEnabled
        // reads.
        return prefs.getString("property." + key, null);
    }

    public void setProperty(String key, String value) {
        // apply updates memory at once and writes the file later, so the next getProperty already
        // sees the value.
        prefs.edit().putString("property." + key, value).apply();
    }

    /** The "keyversion" property: 0 (unset) sends request bodies in plain; any other version encrypts them and sends X-Cookie. */
    public int getKeyVersion() {
        // The value is parsed as a float and then cast, so "2" and "2.0" both give 2, and text
        // that is not a number gives 0.
        return (int) numberProperty("keyversion", 0);
    }

    public void setKeyVersion(int keyVersion) {
        setProperty("keyversion", Integer.toString(keyVersion));
    }

    /** The "ciphermode" property, 0 (unset): keys made per request and sent in X-Cookie; otherwise the stored secret key and nonce. */
    public int getCipherMode() {
        return (int) numberProperty("ciphermode", 0);
    }

    public void setCipherMode(int cipherMode) {
        setProperty("ciphermode", Integer.toString(cipherMode));
    }

    /** The "compression" property: "true" gzips request bodies. */
    public boolean isCompressionEnabled() {
        // Only the exact lower-case string "true" turns it on; "TRUE" or "1" leave compression
        // off.
        return "true".equals(getProperty("compression"));
    }

    public void setCompressionEnabled(boolean enabled) {
        setProperty("compression", Boolean.toString(enabled));
    }

    public boolean isProxyEnabled() {
        return prefs.getBoolean("proxy", false);
    }

    /** Made once at random and kept. */
    public synchronized String getUniqueId() {
        String id = prefs.getString("uniqueid", null);
        // The first call stores a random UUID and later calls return it. synchronized keeps two
        // threads from each making a different one.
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
            // Any failure, including a missing package, gives "" rather than an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Number of 16-character key parts of the AES keys (1: AES-128, 2: AES-256). */
    public int getCookieSize() {
        // When nothing is stored it returns 1, the AES-128 size.
        return prefs.getInt("cookiesize", 1);
    }

    public void setCookieSize(int size) {
        prefs.edit().putInt("cookiesize", size).apply();
    }

    // The look of page elements, set by the server as properties (-1 or null when unset); the
    // getDefault* values are the app's own, which a "default" + name property overrides.

    /** Colour of a pressed element, "#RRGGBB" or "#AARRGGBB"; half-transparent grey when unset. */
    public int getThemeColor() {
        return colorProperty("themecolor", 0x80808080);
    }

    public int getFontSize() {
        // Gives -1 when unset or not a number; a fractional value such as "14.7" is cut to 14.
        return (int) numberProperty("fontsize");
    }

    public int getDefaultFontSize() {
        return (int) numberProperty("defaultfontsize", unnamed.UiDefaults.textSizeSmall);
    }

    /** Text alignment code of labels. */
    public int getAlignment() {
        return (int) numberProperty("alignment");
    }

    public int getDefaultAlignment() {
        return (int) numberProperty("defaultalignment", 0);
    }

    /** Font style code: 1 bold, 2 italic, 3 bold italic, 4 underline. */
    public int getFontStyle() {
        return (int) numberProperty("fontstyle");
    }

    public int getDefaultFontStyle() {
        return (int) numberProperty("defaultfontstyle", 0);
    }

    public float getLineSpacing() {
        // Kept as a float, so a fractional spacing such as "1.5" is returned as it is; -1 when
        // unset.
        return numberProperty("linespacing");
    }

    public float getDefaultLineSpacing() {
        return numberProperty("defaultlinespacing", 0);
    }

    public float getLetterSpacing() {
        return numberProperty("letterspacing");
    }

    public float getDefaultLetterSpacing() {
        return numberProperty("defaultletterspacing", 0);
    }

    /** Font file in assets/typeface. */
    public String getFontFileName() {
        return getProperty("fontfile");
    }

    public String getDefaultFontFileName() {
        String name = getProperty("defaultfontfile");
        // Falls back to a built-in file name when the server sets none.
        return name != null ? name : "MTNBrighterSans-Regular.otf";
    }

    /** "true" when list cells colour their first line with getPrimaryTextColor. */
    public String getPrimaryTextColorFlag() {
        // Returned as the raw string, null when unset, so the caller decides how to read it.
        return getProperty("primarytextcolorflag");
    }

    /** "true" when list cells colour their other lines with getSecondaryTextColor. */
    public String getSecondaryTextColorFlag() {
        return getProperty("secondarytextcolorflag");
    }

    public int getPrimaryTextColor() {
        // Falls back to opaque black when unset, or when the value cannot be parsed, for example
        // because it lacks its '#'.
        return colorProperty("primarytextcolor", android.graphics.Color.BLACK);
    }

    public int getSecondaryTextColor() {
        return colorProperty("secondarytextcolor", android.graphics.Color.DKGRAY);
    }

    private float numberProperty(String key) {
        // -1 is the unset marker for the look properties that have no app default.
        return numberProperty(key, -1);
    }

    private float numberProperty(String key, float unset) {
        try {
            String value = getProperty(key);
            // Surrounding spaces are trimmed before parsing: " 12 " gives 12.0, and "abc" reaches
            // the catch and gives the unset value.
            return value == null ? unset : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return unset;
        }
    }

    private int colorProperty(String key, int unset) {
        try {
            String value = getProperty(key);
            // Color.parseColor needs the leading '#'. "#FF0000" gives 0xFFFF0000 (opaque red),
            // while "FF0000" is not a known colour name and falls back to the unset value.
            return value == null ? unset : android.graphics.Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return unset;
        }
    }

    /** Records how the app was started (0 = launched by the user). */
    public void setLaunchState(int state) {
        prefs.edit().putInt("launch_state", state).apply();
    }

    /**
     * Puts back the settings that hold only while the app runs, which a killed app may have left
     * behind: the external-launch flag and the last active time.
     */
    public void loadDefaults() {
        // Afterwards getLastActiveTime returns 0 and isExternalLaunch returns false until they are
        // set again; all other settings are kept.
        prefs.edit().remove("external_launch").remove("last_active_time").apply();
    }

    /** The splash delay in milliseconds, -1 when none is stored. */
    public long getSplashDelay() {
        return prefs.getLong("splash_delay", -1);
    }

    public void setSplashDelay(long delay) {
        prefs.edit().putLong("splash_delay", delay).apply();
    }

    /** The server's "startupflag" property; 1 turns the startup cache off. -1 when unset. */
    public int getStartupFlag() {
        // Read as a whole number: "1" gives 1, while "1.0" fails parseInt and gives -1, the same
        // as an unset value.
        return getIntProperty("startupflag");
    }

    /** Colours the server sets as properties ("rrggbb" or "#rrggbb", no alpha); -1 when unset. */
    public int getSplashBackgroundColor() {
        return getColorProperty("splashbgcolor");
    }

    public int getProgressBackgroundColor() {
        return getColorProperty("progressbgcolor");
    }

    public int getProgressColor() {
        return getColorProperty("progresscolor");
    }

    public int getVersionTextColor() {
        return getColorProperty("versiontextcolor");
    }

    public int getTextColor() {
        return getColorProperty("textcolor");
    }

    /** The language the server chose (the "language" property), null when unset. */
    public String getLanguage() {
        return getProperty("language");
    }

    /**
     * The request code under which the permission was last asked (see WebAxnActivity's
     * onRequestPermissionsResult), or -1 when it was never asked.
     */
    public int getPermissionState(String permission) {
        // One int key per permission name, written by savePermissionRequest.
        return prefs.getInt("permission." + permission, -1);
    }

    public void savePermissionRequest(String permission, int requestCode) {
        prefs.edit().putInt("permission." + permission, requestCode).apply();
    }

    public void setSessionStarted(String started) {
        prefs.edit().putString("session_started", started).apply();
    }

    public void setSessionResumed(String resumed) {
        prefs.edit().putString("session_resumed", resumed).apply();
    }

    public boolean isGeofenceEnabled() {
        return prefs.getBoolean("geofence_enabled", false);
    }

    public void setGeofenceEnabled(boolean enabled) {
        prefs.edit().putBoolean("geofence_enabled", enabled).apply();
    }

    /** When the app last went to the background with a session timeout set; 0 when cleared. */
    public long getLastActiveTime() {
        // Returns 0 both before any value is stored and after loadDefaults removed it.
        return prefs.getLong("last_active_time", 0L);
    }

    public void setLastActiveTime(long time) {
        prefs.edit().putLong("last_active_time", time).apply();
    }

    /** True while another app has started this one, so resuming does not restart the session. */
    public boolean isExternalLaunch() {
        return prefs.getBoolean("external_launch", false);
    }

    public void setExternalLaunch(boolean external) {
        prefs.edit().putBoolean("external_launch", external).apply();
    }

    /** The connection mode, -1 when none is stored. */
    public int getConnectionMode() {
        return prefs.getInt("connection_mode", -1);
    }

    public void setConnectionMode(int mode) {
        prefs.edit().putInt("connection_mode", mode).apply();
    }

    /** Stores the server URL as the "domainurl" property; a stored one is kept unless overwrite. */
    public void setDomainUrl(String url, boolean overwrite) {
        // With overwrite false, only the first stored URL sticks: a later call with another URL
        // leaves it unchanged.
        if (overwrite || getProperty("domainurl") == null) {
            setProperty("domainurl", url);
        }
    }

    /** Stores the server's IP URL as the "ipurl" property; a stored one is kept unless overwrite. */
    public void setIpUrl(String url, boolean overwrite) {
        if (overwrite || getProperty("ipurl") == null) {
            setProperty("ipurl", url);
        }
    }

    public boolean isPushSettingSaved() {
        // contains() is true once any value was saved, so a saved false (for example from
        // BackgroundPushHelper.onCancelled) also counts.
        return prefs.contains("push_enabled");
    }

    public void setPushEnabled(boolean enabled) {
        prefs.edit().putBoolean("push_enabled", enabled).apply();
    }

    /** The push port of the build, written on every start. */
    public void setConfiguredPushPort(String port) {
        prefs.edit().putString("configured_push_port", port).apply();
    }

    public boolean isPushPortSaved() {
        // True once savePushPort has stored any value.
        return prefs.contains("push_port");
    }

    /** The push port in use, saved once. */
    public void savePushPort(String port) {
        prefs.edit().putString("push_port", port).apply();
    }

    /**
     * Reads a property as a whole number, giving -1 when it is unset or not an integer.
     */
    private int getIntProperty(String key) {
        String value = getProperty(key);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private int getColorProperty(String key) {
        String value = getProperty(key);
        if (value == null) {
            return -1;
        }
        try {
            // Every '#' is removed, the rest is parsed as hex and masked to 24 bits, so "#ff8800"
            // and "80ff8800" both give 0xFF8800. The result is never negative, so -1 only ever
            // means unset or unparsable. An eight-digit value starting with 8 or higher overflows
            // parseInt and also gives -1.
            return Integer.parseInt(value.trim().replace("#", ""), 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** True when the server turned the extra features on (setting "extra"). */
    public boolean isExtraEnabled() {
        // Same exact-string match as isCompressionEnabled.
        return "true".equals(getProperty("extra"));
    }

    /** Set when the geofencing client confirmed the last fence removal/addition (MyGeoFenceService). */
    public void setGeofenceActive(boolean active) {
        // commit writes to disk before returning, unlike the apply used by most setters. The
        // geofence, phone-state and step keys below are all written this way.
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
        // Both values go in one edit, so a reader never sees a count paired with another
        // snapshot's time.
        prefs.edit().putString("steps.count", stepCount).putString("steps.timestamp", timestamp).commit();
    }

    public String getStepCountValue() {
        // null until the first snapshot is saved.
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
