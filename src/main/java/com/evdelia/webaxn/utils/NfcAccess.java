/*
 * Holds one NfcAccess for the whole process, made on first request and dropped by release.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * The app's NfcAccess helper, one for the process. WebAxnActivity only releases it when it is destroyed.
 */
public class NfcAccess {
    private static NfcAccess instance;

    /**
     * Synchronized, so two threads asking at the same time still share one instance.
     */
    public static synchronized NfcAccess getInstance(Context context) {
        if (instance == null) {
            instance = new NfcAccess();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
