/*
 * Holds one process-wide instance with the application context. Its only action, onCancelled,
 * stores push as disabled in AppSettings, which also makes isPushSettingSaved true from then on.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * Push messages while the app is in the background. The screen it opens answers under request
 * code 404; when the user cancels it, push stays off.
 */
public class BackgroundPushHelper {
    private static BackgroundPushHelper instance;

    private final Context context;

    private BackgroundPushHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BackgroundPushHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundPushHelper(context);
        }
        return instance;
    }

    public void onCancelled() {
        AppSettings.getInstance(context).setPushEnabled(false);
    }
}
