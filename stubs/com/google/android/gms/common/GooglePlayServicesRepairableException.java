package com.google.android.gms.common;

import android.content.Intent;

/** Stand-in for Google Play services' GooglePlayServicesRepairableException. */
public class GooglePlayServicesRepairableException extends Exception {
    private final int connectionStatusCode;

    /**
     * Drops the intent, which Play services keeps for getIntent.
     */
    public GooglePlayServicesRepairableException(int connectionStatusCode, String message, Intent intent) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
