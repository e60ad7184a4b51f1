package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingEvent: reads the transition, the triggering fence
 * ids or the error code from the Intent that GeofencingClient sent through the app's PendingIntent.
 */
public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> geofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.geofences = geofences;
    }

    /**
     * A null intent throws NullPointerException here, where Play services returns null.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        List<Geofence> fences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                Geofence known = GeofencingClient.registered(id);
                fences.add(known != null ? known : new CircularGeofence(id, 0, 0, 0, 0));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), fences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }
}
