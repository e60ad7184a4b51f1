package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Google Play services' LocationServices: the entry to the fused location, geofencing
 * and settings clients, which here work from Android's own LocationManager.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
