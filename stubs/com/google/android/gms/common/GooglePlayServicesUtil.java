package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil: an error dialog that names the
 * problem (there is no store to send the user to here).
 */
public class GooglePlayServicesUtil {

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message = errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                ? "Google Play services must be updated."
                : errorCode == ConnectionResult.SERVICE_DISABLED
                ? "Google Play services is disabled."
                : "Google Play services is not available.";
        // Even for SUCCESS this gives an OK-only dialog, where Play services gives null or a
        // button that leads to a fix.
        return new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
