package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Google Play services' SettingsClient. The settings are satisfied when the provider a
 * request needs is on in Android's LocationManager (GPS for high accuracy, else GPS or network);
 * otherwise the check fails with RESOLUTION_REQUIRED, resolved by the location settings screen.
 */
public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean satisfied = true;
        for (LocationRequest r : request.getLocationRequests()) {
            if (r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? !gps : !(gps || network)) {
                satisfied = false;
            }
        }
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        if (satisfied) {
            source.setResult(new LocationSettingsResponse());
        } else {
            // The resolution opens the system location settings screen, not the in-app dialog that
            // Play services shows to turn location on.
            PendingIntent resolution = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            source.setException(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, resolution)));
        }
        return source.getTask();
    }
}
