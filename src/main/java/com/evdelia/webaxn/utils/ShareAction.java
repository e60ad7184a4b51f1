/*
 * Holds one ShareAction for the whole process, made on first request and dropped by release.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * The app's ShareAction helper, one for the process. WebAxnActivity only releases it when it is destroyed.
 */
public class ShareAction {
    private static ShareAction instance;

    /**
     * Synchronized, so concurrent first calls still make only one instance.
     */
    public static synchronized ShareAction getInstance(Context context) {
        if (instance == null) {
            instance = new ShareAction();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
