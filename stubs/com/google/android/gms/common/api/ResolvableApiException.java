package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ResolvableApiException: a failure that a screen can fix,
 * started for a result through the Status's PendingIntent.
 */
public class ResolvableApiException extends ApiException {

    public ResolvableApiException(Status status) {
        super(status);
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Fails when no resolution is set, where Play services simply starts nothing.
        activity.startIntentSenderForResult(mStatus.getResolution().getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
