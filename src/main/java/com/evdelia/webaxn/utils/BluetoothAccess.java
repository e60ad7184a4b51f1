/*
 * Holds one instance per process, created lazily; getInstance does not use its context. release()
 * nulls the static field, so the following getInstance makes a new object.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * The app's BluetoothAccess helper, one for the process. WebAxnActivity only releases it when it is destroyed.
 */
public class BluetoothAccess {
    private static BluetoothAccess instance;

    public static synchronized BluetoothAccess getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothAccess();
        }
        return instance;
    }

    /** Drops the instance, so the next activity gets a new one. */
    public void release() {
        instance = null;
    }
}
