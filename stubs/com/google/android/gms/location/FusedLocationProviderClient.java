package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' FusedLocationProviderClient, working from Android's
 * LocationManager: the last fix is the newest last-known location of the enabled providers, and
 * updates come from those providers (the passive one alone for PRIORITY_NO_POWER).
 */
public class FusedLocationProviderClient {

    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static Location lastKnown(LocationManager lm) {
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        // The task is already complete when returned, holding null when no enabled provider has a
        // last-known fix; in Play services it completes later, so calling getResult() on it at
        // once throws IllegalStateException.
        source.setResult(lastKnown(locationManager));
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (!isAnyProviderEnabled(locationManager)) {
                    callback.onLocationAvailability(new LocationAvailability(false));
                }
            }
        };
        synchronized (LISTENERS) {
            LISTENERS.put(callback, listener);
        }
        List<String> providers = request.getPriority() == LocationRequest.PRIORITY_NO_POWER
                ? Collections.singletonList(LocationManager.PASSIVE_PROVIDER) : locationManager.getAllProviders();
        for (String provider : providers) {
            if (!provider.equals(LocationManager.PASSIVE_PROVIDER) || providers.size() == 1) {
                // Only the fastest interval is passed as the minimum time between fixes, so
                // getInterval() has no effect here; Play services aims at the request's interval
                // and goes no faster than the fastest interval.
                locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0, listener,
                        looper != null ? looper : Looper.getMainLooper());
            }
        }
        if (!isAnyProviderEnabled(locationManager)) {
            callback.onLocationAvailability(new LocationAvailability(false));
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    static boolean isAnyProviderEnabled(LocationManager lm) {
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
