package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play services' GeofencingClient. Registered fences are watched through
 * Android's LocationManager: each new fix is held against every fence, and an enter or exit that
 * the fence asked for is sent through the PendingIntent it was added with (read back by
 * GeofencingEvent). INITIAL_TRIGGER_ENTER reports an enter at once for fences that hold the last
 * known fix (or at the first fix, when none was known). Dwell is not reported. Limits as in Play
 * services: 100 fences, 5 PendingIntents.
 */
public class GeofencingClient {

    /**
     * Fences live in this static map inside the app process, so they are gone when the process
     * dies; Play services keeps them in its own process until they are removed, expire or the
     * device restarts.
     */
    private static final Map<String, Registration> FENCES = new LinkedHashMap<>();
    private static LocationListener monitor;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static final class Registration {
        final CircularGeofence fence;
        final PendingIntent intent;
        final boolean enterAtStart;
        Boolean inside;

        Registration(CircularGeofence fence, PendingIntent intent, boolean enterAtStart) {
            this.fence = fence;
            this.intent = intent;
            this.enterAtStart = enterAtStart;
        }
    }

    static synchronized Geofence registered(String id) {
        Registration r = FENCES.get(id);
        return r != null ? r.fence : null;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        synchronized (GeofencingClient.class) {
            Set<String> ids = new HashSet<>(FENCES.keySet());
            Set<PendingIntent> intents = new HashSet<>();
            for (Registration r : FENCES.values()) {
                intents.add(r.intent);
            }
            for (Geofence g : request.geofences) {
                ids.add(g.getRequestId());
            }
            intents.add(pendingIntent);
            int error = !FusedLocationProviderClient.isAnyProviderEnabled(lm) ? GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE
                    : ids.size() > 100 ? GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES
                    : intents.size() > 5 ? GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS : 0;
            if (error != 0) {
                source.setException(new ApiException(new Status(error)));
                return source.getTask();
            }
            Location last = FusedLocationProviderClient.lastKnown(lm);
            List<String> entered = new ArrayList<>();
            for (Geofence g : request.geofences) {
                Registration r = new Registration((CircularGeofence) g, pendingIntent,
                        (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0);
                if (last != null) {
                    r.inside = holds(r.fence, last);
                    if (r.inside && r.enterAtStart && (r.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                        entered.add(g.getRequestId());
                    }
                }
                FENCES.put(g.getRequestId(), r);
            }
            startMonitoring(lm);
            if (!entered.isEmpty()) {
                send(context, pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, entered);
            }
        }
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (GeofencingClient.class) {
            Iterator<Registration> it = FENCES.values().iterator();
            while (it.hasNext()) {
                if (it.next().intent.equals(pendingIntent)) {
                    it.remove();
                }
            }
            stopMonitoringIfEmpty();
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (GeofencingClient.class) {
            for (String id : requestIds) {
                FENCES.remove(id);
            }
            stopMonitoringIfEmpty();
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    private static boolean holds(CircularGeofence fence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(fence.latitude, fence.longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= fence.radius;
    }

    private void startMonitoring(final LocationManager lm) {
        if (monitor != null) {
            return;
        }
        monitor = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onFix(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : lm.getAllProviders()) {
            lm.requestLocationUpdates(provider, 0, 0, monitor, Looper.getMainLooper());
        }
    }

    private void stopMonitoringIfEmpty() {
        if (FENCES.isEmpty() && monitor != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(monitor);
            monitor = null;
        }
    }

    private void onFix(Location location) {
        Map<PendingIntent, List<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, List<String>> exited = new LinkedHashMap<>();
        synchronized (GeofencingClient.class) {
            for (Registration r : FENCES.values()) {
                boolean inside = holds(r.fence, location);
                if (r.inside == null || r.inside != inside) {
                    int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    // An exit is never reported at a fence's first fix, so INITIAL_TRIGGER_EXIT
                    // has no effect in this stub; in Play services that trigger reports an exit
                    // for fences the device is already outside of.
                    boolean reported = r.inside != null || (inside && r.enterAtStart);
                    if (reported && (r.fence.transitionTypes & transition) != 0) {
                        Map<PendingIntent, List<String>> target = inside ? entered : exited;
                        if (!target.containsKey(r.intent)) {
                            target.put(r.intent, new ArrayList<String>());
                        }
                        target.get(r.intent).add(r.fence.requestId);
                    }
                    r.inside = inside;
                }
            }
        }
        for (Map.Entry<PendingIntent, List<String>> e : entered.entrySet()) {
            send(context, e.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, e.getValue());
        }
        for (Map.Entry<PendingIntent, List<String>> e : exited.entrySet()) {
            send(context, e.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, e.getValue());
        }
    }

    private static void send(Context context, PendingIntent pendingIntent, int transition, List<String> ids) {
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids.toArray(new String[0]));
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
        }
    }
}
