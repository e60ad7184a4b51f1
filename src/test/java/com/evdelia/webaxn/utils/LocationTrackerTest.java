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

    private final DrawableUtils.LocationListener listener = new DrawableUtils.LocationListener() {
        @Override public void onLocationResult(boolean success) { results.add(success); }
    };

    @After
    public void release() {
        tracker.reset();
        FontUtils.getInstance(activity).release();
    }

    private void moveTo(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startFix(int requestCode) {
        tracker.start(-1, true, false, listener);
        tracker.checkLocationSettings(requestCode);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFixFromTheLocationProviderReachesTheListener() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startFix(3001);
        assertEquals(Arrays.asList(), results);

        moveTo(12.5, 77.25);

        assertEquals(Arrays.asList(true), results);
        assertEquals("12.5", tracker.getLatitude());
        assertEquals("77.25", tracker.getLongitude());
    }

    @Test
    public void locationOffOpensTheSettingsAndTheFixFollowsTheirAnswer() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        FontUtils.getInstance(activity).start(-1, listener);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(3001, started.requestCode);
        assertNull(tracker.getLatitude());

        // The user turns location on (WebAxnActivity's 3001 RESULT_OK branch).
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FontUtils.getInstance(activity).onResolved(false);
        shadowOf(Looper.getMainLooper()).idle();
        moveTo(1.5, 2.5);
        assertEquals(Arrays.asList(true), results);
        assertEquals("2.5", tracker.getLongitude());

        // Another fix the user refuses to turn location on for (the RESULT_CANCELED branch).
        tracker.reset();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        FontUtils.getInstance(activity).start(-1, listener);
        shadowOf(Looper.getMainLooper()).idle();
        FontUtils.getInstance(activity).onCancelled(false);
        assertEquals(Arrays.asList(true, false), results);
    }
}
