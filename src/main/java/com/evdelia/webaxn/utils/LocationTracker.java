/*
 * Keeps one process-wide tracker around the fused location provider; it fetches a location fix and
 * reports success or failure once to a listener. A caller runs start to set the mode flags and
 * listener and to build the request and callback, then checkLocationSettings, which starts updates
 * once settings pass. The callback stores each fix and, when a non-silent caller is waiting,
 * notifies the listener and stops updates; that stop clears started so the next start rebuilds the
 * request. reset drops the singleton and all state. The context must be an Activity, because the
 * Task listeners and the settings resolution cast it.
 */
package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;

import java.text.DateFormat;
import java.util.Date;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class LocationTracker {

    private final String tag = LocationTracker.class.getSimpleName();

    /**
     * Shared by getInstance; reset sets it back to null so the next call builds a new tracker.
     */
    private static LocationTracker instance;

    private Context context;

    private com.google.android.gms.location.FusedLocationProviderClient fusedClient;

    private com.google.android.gms.location.SettingsClient settingsClient;

    private LocationRequest locationRequest;

    private com.google.android.gms.location.LocationCallback locationCallback;

    private LocationSettingsRequest settingsRequest;

    private String lastUpdateTime;

    private Location lastLocation;

    /**
     * True while a caller waits for a fix; it is cleared when the listener is told the result, so
     * the listener is notified at most once per start.
     */
    private boolean waitingForFix;

    /**
     * Silent mode keeps updating lastLocation without notifying the listener or stopping updates.
     */
    private boolean silent;

    private boolean settingsOk;

    /**
     * Guards creation of the request and callback in start; it is cleared when update removal
     * completes or on reset.
     */
    private boolean started;

    private LocationTracker(Context context) {
        waitingForFix = false;
        silent = false;
        settingsOk = true;
        started = false;
        this.context = context;
        fusedClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this.context);
        settingsClient = com.google.android.gms.location.LocationServices.getSettingsClient(this.context);
    }

    /**
     * The context passed on the first call is kept for the tracker's life; later calls ignore
     * their argument until reset.
     */
    public static LocationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    /* Location Setup */

    private void createLocationRequest(long maxAge) {
        locationRequest = new LocationRequest();
        // Only a maxAge of -1 sets the 10 s interval; any other value leaves the interval as
        // constructed. The 5 s fastest interval applies in both cases.
        if (maxAge == -1) {
            locationRequest.setInterval(10000L);
        }
        locationRequest.setFastestInterval(5000L);
        // high accuracy priority
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void buildSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    private void createCallback() {
        locationCallback = new com.google.android.gms.location.LocationCallback() {

            @Override
            public void onLocationAvailability(LocationAvailability availability) {
                // Unavailability counts as a failed fix only while a non-silent caller is still
                // waiting; otherwise it is ignored.
                if (!availability.isLocationAvailable()) {
                    if (!silent && waitingForFix) {
                        waitingForFix = false;

                        if (listener != null) {
                            listener.onLocationResult(false);
                        }

                        removeUpdates();
                    }
                } else {
                    super.onLocationAvailability(availability);
                }
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Every result updates the stored fix and its wall-clock time, even in silent mode
                // or after the listener has been told.
                lastLocation = locationResult.getLastLocation();
                lastUpdateTime = DateFormat.getTimeInstance().format(new Date());

                if (!silent && waitingForFix) {
                    waitingForFix = false;

                    if (listener != null) {
                        listener.onLocationResult(true);
                    }

                    removeUpdates();
                }
            }
        };
    }

    /**
     * Completion resets silent and started, so the next start rebuilds the request and callback.
     * This must run after start, since it passes the current callback.
     */
    public void removeUpdates() {
        fusedClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener((Activity) context, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        silent = false;
                        started = false;
                    }
                });
    }

    /**
     * Must follow start, which builds settingsRequest, locationRequest and locationCallback. The
     * requestCode goes to the resolution dialog so the Activity can match its result.
     */
    public void checkLocationSettings(final int requestCode) {
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener((Activity) context, new OnSuccessListener<com.google.android.gms.location.LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(com.google.android.gms.location.LocationSettingsResponse locationSettingsResponse) {
                        Log.i(tag, "All location settings are satisfied.");

                        settingsOk = true;

                        // only request code 3002 reports the success to the listener
                        if (requestCode == 3002) {
                            if (listener != null) {
                                listener.onLocationResult(true);
                            }
                        }

                        // Updates begin only after the settings check succeeds; callbacks run on
                        // the looper of the thread running this listener.
                        fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener((Activity) context, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Failures are read as ApiException status codes; any code other than the
                        // two handled leaves the state unchanged.
                        int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();

                        switch (statusCode) {
                            case 8502: // settings change unavailable
                                Log.e(tag, "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.");

                                settingsOk = false;

                                break;
                            case CommonStatusCodes.RESOLUTION_REQUIRED:
                                Log.i(tag, "Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings ");

                                settingsOk = false;

                                try {
                                    // Shows the system dialog for changing settings; its outcome
                                    // arrives at the Activity under requestCode, not here.
                                    com.google.android.gms.common.api.ResolvableApiException rae = (com.google.android.gms.common.api.ResolvableApiException) e;
                                    rae.startResolutionForResult((Activity) context, requestCode);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i(tag, "PendingIntent unable to execute request.");
                                }

                                break;
                        }
                    }
                });
    }

    /**
     * Flags and listener are replaced on every call, but maxAge only takes effect when the tracker
     * is not already started.
     */
    public void start(long maxAge, boolean waitingForFix, boolean silent, DrawableUtils.LocationListener listener) {
        this.waitingForFix = waitingForFix;
        this.silent = silent;
        this.listener = listener;
        if (!started) {
            createLocationRequest(maxAge);
            buildSettingsRequest();
            createCallback();
            started = true;
        }
    }

    /* API */

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getLatitude() {
        return lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null;
    }

    public String getLongitude() {
        return lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null;
    }

    /**
     * Removes updates without waiting; after this, callers must get a fresh tracker from
     * getInstance.
     */
    public void reset() {
        if (instance != null) {
            instance = null;
        }
        if (fusedClient != null) {
            if (locationCallback != null) {
                fusedClient.removeLocationUpdates(locationCallback);
            }
            fusedClient = null;
        }
        if (settingsClient != null) {
            settingsClient = null;
        }
        if (locationRequest != null) {
            locationRequest = null;
        }
        if (settingsRequest != null) {
            settingsRequest = null;
        }
        if (locationCallback != null) {
            locationCallback = null;
        }
        if (lastLocation != null) {
            lastLocation = null;
        }
        lastUpdateTime = null;
        waitingForFix = false;
        silent = false;
        settingsOk = true;
        started = false;
    }

    /**
     * A silent tracker survives this call, so its background updates continue.
     */
    public void resetIfNotSilent() {
        if (!silent) {
            reset();
        }
    }

    /* Callback */

    private DrawableUtils.LocationListener listener;
}
