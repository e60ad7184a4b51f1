/*
 * Holds one instance per process, made on first use without reading the context. After release()
 * clears the static field, the next getInstance call creates a fresh one.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * The app's BiometricAuth helper, one for the process. WebAxnActivity only releases it when it is destroyed.
 */
public class BiometricAuth {
    private static BiometricAuth instance;

    public static synchronized BiometricAuth getInstance(Context context) {
        if (instance == null) {
            instance = new BiometricAuth();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
