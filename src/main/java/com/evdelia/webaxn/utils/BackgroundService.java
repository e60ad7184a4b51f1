/*
 * Holds one instance per process, built on first getInstance; the context passed is not used.
 * release() drops the static reference, so a later call makes a new object.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * The app's BackgroundService helper, one for the process. WebAxnActivity only releases it when it is destroyed.
 */
public class BackgroundService {
    private static BackgroundService instance;

    public static synchronized BackgroundService getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundService();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
