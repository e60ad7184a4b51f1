/*
 * Holds one instance per process, made on first use. getInstance ignores its context. After
 * release() the next call makes a fresh object, while references already held stay usable.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * The app's AlarmAction helper, one for the process. WebAxnActivity only releases it when it is destroyed.
 */
public class AlarmAction {
    private static AlarmAction instance;

    public static synchronized AlarmAction getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmAction();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
