package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' Status: a status code (CommonStatusCodes) and, for
 * RESOLUTION_REQUIRED, the PendingIntent that resolves it. Parcelable, as broadcasts carry it.
 */
public final class Status implements Parcelable {

    private final int statusCode;
    private final PendingIntent resolution;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public PendingIntent getResolution() {
        return resolution;
    }

    public boolean isSuccess() {
        return statusCode <= CommonStatusCodes.SUCCESS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the code and resolution travel in the parcel, while Play services' Status also
        // carries a status message.
        dest.writeInt(statusCode);
        dest.writeParcelable(resolution, flags);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in.readInt(), (PendingIntent) in.readParcelable(PendingIntent.class.getClassLoader()));
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
