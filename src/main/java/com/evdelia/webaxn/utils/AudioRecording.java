/*
 * Holds one instance per process, created on first use; the context is unused. Once release()
 * clears the static field, the next getInstance returns a fresh object.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * The app's AudioRecording helper, one for the process. WebAxnActivity only releases it when it is destroyed.
 */
public class AudioRecording {
    private static AudioRecording instance;

    public static synchronized AudioRecording getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRecording();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
