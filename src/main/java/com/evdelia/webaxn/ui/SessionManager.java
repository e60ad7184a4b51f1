/*
 * A shared instance over the application context whose reset sets the started and resumed session
 * flags in AppSettings to the string "false". release only clears the static reference, so the
 * next getInstance builds a new instance.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;

import com.evdelia.webaxn.utils.AppSettings;

/**
 * The user's session with the server. reset() starts a new one (WebAxnActivity does so before it
 * asks for the start page again); release() drops the instance when the activity is destroyed.
 */
public class SessionManager {
    private static SessionManager instance;

    private final Context context;

    private SessionManager(Context context) {
        // The application context is kept so the static instance does not hold an activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    public void reset() {
        AppSettings.getInstance(context).setSessionStarted("false");
        AppSettings.getInstance(context).setSessionResumed("false");
    }

    public void release() {
        instance = null;
    }
}
