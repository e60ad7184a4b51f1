/*
 * Holds one instance per process, created on first use regardless of the context given. release()
 * only clears the static field, so the next getInstance builds a new object.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * The app's AudioPlayback helper, one for the process. WebAxnActivity only releases it when it is destroyed.
 */
public class AudioPlayback {
    private static AudioPlayback instance;

    public static synchronized AudioPlayback getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayback();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
