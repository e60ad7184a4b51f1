/*
 * Holds a process-wide on/off flag that says whether the startup cache may be used. It is on by
 * default.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * Whether the images and data kept from the last start (SettingsStore "startup_images") may be
 * used; the server turns it off with the "startupflag" property set to 1.
 */
public class StartupCache {
    private static StartupCache instance;

    /**
     * Stays true until setEnabled(false). Nothing releases this instance, so the choice lasts for
     * the whole process.
     */
    private boolean enabled = true;

    /**
     * Synchronized, so concurrent first calls still make only one instance.
     */
    public static synchronized StartupCache getInstance(Context context) {
        if (instance == null) {
            instance = new StartupCache();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
