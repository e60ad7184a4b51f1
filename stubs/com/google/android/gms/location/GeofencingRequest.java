package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' GeofencingRequest: fences to add and the initial trigger. */
public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;

    final List<Geofence> geofences;
    final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        /**
         * Defaults to enter and exit here, while Play services defaults to INITIAL_TRIGGER_ENTER |
         * INITIAL_TRIGGER_DWELL; GeofencingClient reads only the enter bit.
         */
        private int initialTrigger = INITIAL_TRIGGER_ENTER | INITIAL_TRIGGER_EXIT;

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            if (geofences != null) {
                this.geofences.addAll(geofences);
            }
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger);
        }
    }
}
