/*
 * Holds one SensorAccess for the whole process, made on first request and dropped by release.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * The app's SensorAccess helper, one for the process. WebAxnActivity only releases it when it is destroyed.
 */
public class SensorAccess {
    private static SensorAccess instance;

    /**
     * Synchronized, so concurrent first calls still make only one instance.
     */
    public static synchronized SensorAccess getInstance(Context context) {
        if (instance == null) {
            instance = new SensorAccess();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
