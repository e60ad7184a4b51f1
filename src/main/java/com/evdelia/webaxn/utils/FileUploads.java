/*
 * Lazily creates one shared FileUploads with no state, ignoring the context. release clears the
 * shared reference, so getInstance builds a fresh one.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * The app's FileUploads helper, one for the process. WebAxnActivity only releases it when it is destroyed.
 */
public class FileUploads {
    private static FileUploads instance;

    public static synchronized FileUploads getInstance(Context context) {
        if (instance == null) {
            instance = new FileUploads();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
