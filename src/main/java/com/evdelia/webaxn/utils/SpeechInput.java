/*
 * Holds one SpeechInput for the whole process, made on first request and dropped by release.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * The app's SpeechInput helper, one for the process. WebAxnActivity only releases it when it is destroyed.
 */
public class SpeechInput {
    private static SpeechInput instance;

    /**
     * Synchronized, so concurrent first calls still make only one instance.
     */
    public static synchronized SpeechInput getInstance(Context context) {
        if (instance == null) {
            instance = new SpeechInput();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
