package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;

import java.text.DateFormat;
import java.util.Date;

import unnamed.TaskCompleteListener;
import unnamed.TaskFailureListener;
import unnamed.TaskHandle;
import unnamed.TaskSuccessListener;

public class LocationTracker {

    private final String tag = LocationTracker.class.getSimpleName();

    private static LocationTracker instance;

    private Context context;

    private com.google.android.gms.location.b fusedClient;

    private com.google.android.gms.location.m settingsClient;

    private LocationRequest locationRequest;

    private com.google.android.gms.location.g locationCallback;

    private LocationSettingsRequest settingsRequest;

    private String lastUpdateTime;

    private Location lastLocation;

    private boolean waitingForFix;

    private boolean silent;

    private boolean settingsOk;

    private boolean started;

    private LocationTracker(Context context) {
        waitingForFix = false;
        silent = false;
        settingsOk = true;
        started = false;
        this.context = context;
        fusedClient = com.google.android.gms.location.i.c(this.context);
        settingsClient = com.google.android.gms.location.i.b(this.context);
    }

    public static LocationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    /* Location Setup */

    private void createLocationRequest(long maxAge) {
        locationRequest = new LocationRequest();
        if (maxAge == -1) {
            locationRequest.a(10000L);
        }
        locationRequest.b(5000L);
        // high accuracy priority
        locationRequest.a(100);
    }

    private void buildSettingsRequest() {
        LocationSettingsRequest.a builder = new LocationSettingsRequest.a();
        builder.a(locationRequest);
        settingsRequest = builder.a();
    }

    private void createCallback() {
        locationCallback = new com.google.android.gms.location.g() {

            @Override
            public void a(LocationAvailability availability) {
                if (!availability.a()) {
                    if (!silent && waitingForFix) {
                        waitingForFix = false;

                        if (listener != null) {
                            listener.onLocationResult(false);
                        }

                        removeUpdates();
                    }
                } else {
                    super.a(availability);
                }
            }

            @Override
            public void a(LocationResult locationResult) {
                super.a(locationResult);

                lastLocation = locationResult.a();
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

    public void removeUpdates() {
        fusedClient.a(locationCallback)
                .addOnCompleteListener((Activity) context, new TaskCompleteListener<Void>() {
                    @Override
                    public void onComplete(TaskHandle<Void> task) {
                        silent = false;
                        started = false;
                    }
                });
    }

    public void checkLocationSettings(final int requestCode) {
        settingsClient.a(settingsRequest)
                .addOnSuccessListener((Activity) context, new TaskSuccessListener<com.google.android.gms.location.j>() {
                    @Override
                    public void onSuccess(com.google.android.gms.location.j locationSettingsResponse) {
                        Log.i(tag, "All location settings are satisfied.");

                        settingsOk = true;

                        // only request code 3002 reports the success to the listener
                        if (requestCode == 3002) {
                            if (listener != null) {
                                listener.onLocationResult(true);
                            }
                        }

                        fusedClient.a(locationRequest, locationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener((Activity) context, new TaskFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        int statusCode = ((com.google.android.gms.common.api.b) e).a();

                        switch (statusCode) {
                            case 8502: // settings change unavailable
                                Log.e(tag, "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.");

                                settingsOk = false;

                                break;
                            case 6: // resolution required
                                Log.i(tag, "Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings ");

                                settingsOk = false;

                                try {
                                    com.google.android.gms.common.api.j rae = (com.google.android.gms.common.api.j) e;
                                    rae.a((Activity) context, requestCode);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i(tag, "PendingIntent unable to execute request.");
                                }

                                break;
                        }
                    }
                });
    }

    public void start(long maxAge, boolean waitingForFix, boolean silent, Utilities.LocationListener listener) {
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

    public void reset() {
        if (instance != null) {
            instance = null;
        }
        if (fusedClient != null) {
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

    public void resetIfNotSilent() {
        if (!silent) {
            reset();
        }
    }

    /* Callback */

    private Utilities.LocationListener listener;
}
