/*
 * Holds one instance per process, made on first request; the context argument is ignored. Calling
 * release() lets the next getInstance build a fresh instance.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * The app's CalendarAccess helper, one for the process. WebAxnActivity only releases it when it is destroyed.
 */
public class CalendarAccess {
    private static CalendarAccess instance;

    public static synchronized CalendarAccess getInstance(Context context) {
        if (instance == null) {
            instance = new CalendarAccess();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
