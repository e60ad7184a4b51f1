package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

/**
 * Stand-in for Google Play services' GoogleApiAvailability. The services the app uses are the
 * stand-ins beside this file, which are always there, so they are reported available.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(android.content.Context context) {
        // Always SUCCESS here, unlike Play services, which reports a missing, disabled or outdated
        // install on the device.
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);
    }
}
