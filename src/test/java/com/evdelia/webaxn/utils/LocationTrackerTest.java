package com.evdelia.webaxn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    private final List<Boolean> results = new ArrayList<>();
    private final LocationTracker tracker = LocationTracker.getInstance(activity);

    @After
    public void release() {
        tracker.reset();
    }

    private void startFix(int requestCode) {
        tracker.start(-1, true, false, new DrawableUtils.LocationListener() {
            @Override public void onLocationResult(boolean success) { results.add(success); }
        });
        tracker.checkLocationSettings(requestCode);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFixFromTheLocationProviderReachesTheListener() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startFix(3001);
        assertEquals(Arrays.asList(), results);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(true), results);
        assertEquals("12.5", tracker.getLatitude());
        assertEquals("77.25", tracker.getLongitude());
    }

    @Test
    public void locationOffOpensTheSettingsForAResolution() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        startFix(3002);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(3002, started.requestCode);
        assertEquals(Arrays.asList(), results);
        assertNull(tracker.getLatitude());
    }
}
