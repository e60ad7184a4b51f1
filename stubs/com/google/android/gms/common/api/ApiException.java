package com.google.android.gms.common.api;

/** Stand-in for Google Play services' ApiException: a failed call with its Status. */
public class ApiException extends Exception {

    protected final Status mStatus;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": ");
        mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }
}
