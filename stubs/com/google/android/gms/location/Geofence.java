package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' Geofence: a circular region with the transitions to report.
 */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private long expiration;
        private boolean regionSet;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            regionSet = true;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * The delay is dropped and build() makes no loitering check here, unlike Play services,
         * which keeps it for dwell transitions and rejects dwell fences without a non-negative
         * delay.
         */
        public Builder setLoiteringDelay(int millis) {
            return this;
        }

        public Builder setNotificationResponsiveness(int millis) {
            return this;
        }

        /**
         * The duration is only checked to be non-zero by build() and never reaches the fence, so
         * fences here never expire; Play services removes a fence once its duration has passed.
         */
        public Builder setExpirationDuration(long millis) {
            expiration = millis;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (expiration == 0) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes);
        }
    }
}
