/*
 * Keeps one AuthManager whose only state is the listener of the check in progress. show() stores
 * the listener and opens the dialog. Whichever of notifySuccess or notifyFailure comes first is
 * delivered, and a second report finds no listener. The listener is cleared before it is called,
 * so a listener that calls show() again from onAuthResult keeps its new listener. A new show()
 * before an answer replaces the pending listener, which then never hears back.
 */
package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.content.Context;

import com.evdelia.webaxn.ui.FingerprintDialog;

/**
 * Runs one fingerprint check: show() opens FingerprintDialog on the activity, and the dialog's
 * outcome (notifySuccess / notifyFailure) goes once to the listener given to show().
 */
public class AuthManager {

    /** Receives the outcome of a fingerprint check. */
    public interface Listener {
        void onAuthResult(boolean success);
    }

    private static AuthManager instance;

    private Listener listener;

    private AuthManager(Context context) {
    }

    public static AuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthManager(context);
        }
        return instance;
    }

    /** The activity must be a WebAxnActivity (the dialog's host). */
    public void show(Activity activity, Listener listener) {
        this.listener = listener;
        new FingerprintDialog().show(activity.getFragmentManager(), "fingerprint");
    }

    public void notifySuccess() {
        deliver(true);
    }

    public void notifyFailure() {
        deliver(false);
    }

    private void deliver(boolean success) {
        Listener target = listener;
        listener = null;
        if (target != null) {
            target.onAuthResult(success);
        }
    }
}
