/*
 * Drives the device commands of the Device_Req page end to end. A Pages app is started once per
 * test; open() shows the page and tap() clicks a label and drains the main looper. Robolectric
 * shadows stand in for Wi-Fi, location, sensors, alarms, notifications, services and broadcasts.
 * Results are read back as text on screen, found by exact match in the view tree, or as requests
 * the app sent to the Pages server, matched by path and query fragment. Activity results and
 * permission answers are delivered by hand with the request codes the app used.
 */
package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdelia.webaxn.geofence.MyGeoFenceService;
import com.evdelia.webaxn.server.WebAxnServer;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.SmsRetrieverHelper;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.widgeconsumer.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

/** The device commands of stubs/pages/Device_Req.xml, each tapped on the page; Values_Req shows what they filled in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

    /**
     * Holds the app under test, its server, its activity controller and the log of every request
     * it sent; JUnit builds a new test instance, and so a new one, for each test.
     */
    private final Pages app = new Pages();
    private final Application context = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Null until the first open(); the geofence test replaces it after rebuilding the activity.
     */
    private WebAxnActivity activity;

    public DeviceCommandsTest() throws Exception {
    }

    @After
    public void stop() {
        app.stop();
    }

    private void open() throws Exception {
        // The app starts only on the first call. Later calls just rerun Device_Req on the running
        // activity, which is how a test gets back to the page after an action moved away.
        if (activity == null) {
            activity = app.start();
            Pages.waitUntil(() -> activity.getPageManager().getPageContext() != null);
        }
        activity.getPageManager().runAction("Device_Req", null);
        // Count my steps is a label on Device_Req, so its showing means the page is ready to tap.
        Pages.waitUntil(() -> shows("Count my steps"));
    }

    private boolean shows(String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * Depth-first in child order, returns the first TextView whose whole text equals the argument.
     * A partial match does not count, so callers wait for full strings such as Networks
     * Home,Office.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void tap(String label) {
        // A label that is not on screen makes find return null, and the click then throws, failing
        // the test at the tap.
        find(activity.getWindow().getDecorView(), label).performClick();
        // Idling runs the work the click posted, such as starting an activity for a result, before
        // the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void moveTo(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the registered listeners; idling then delivers anything they
        // post.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean requested(String path, String query) {
        for (WebAxnServer.Request request : app.requests) {
            // String.valueOf turns a null query into the text null. A query fragment of null
            // therefore matches a request sent with no query, which the geofence test relies on.
            if (request.path.equals(path) && String.valueOf(request.query).contains(query)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void wifiNetworksGoIntoTheFieldAndTheActionSendsThem() throws Exception {
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        ScanResult office = new ScanResult();
        office.SSID = "Office";
        // Scan results are set before the page opens so the Networks command sees both; the field
        // shows their names joined by a comma.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(home, office));
        open();
        tap("Networks");
        Pages.waitUntil(() -> shows("Networks Home,Office"));
        assertTrue(shows("Networks Home,Office"));
    }

    @Test
    public void aLocationFixWaitsForTheSettingsScreenAndFillsThePage() throws Exception {
        // With both providers off, the command opens the location settings screen for a result
        // instead of getting a fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open();
        tap("Where am I");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(3001, settings.requestCode);

        // The user turns location on and comes back (WebAxnActivity's 3001 branch), then a fix comes.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Calling onActivityResult directly plays back the settings screen's answer with GPS now
        // on; the fix from moveTo then arrives through the listener.
        activity.onActivityResult(3001, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        moveTo(12.5, 77.25);
        Pages.waitUntil(() -> shows("At 12.5,77.25"));
        assertTrue(shows("At 12.5,77.25"));

        // Location off again, and the user leaves the settings as they are: no fix, the action still runs.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        tap("Where am I");
        assertEquals(3001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A cancelled answer with GPS still off: the action still runs, with empty coordinates
        // shown as At and a bare comma.
        activity.onActivityResult(3001, Activity.RESULT_CANCELED, null);
        Pages.waitUntil(() -> shows("At ,"));
        assertTrue(shows("At ,"));

        // Kept up to date: the settings screen answers 3002, and once location is on the action runs.
        open();
        tap("Keep track");
        assertEquals(3002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.onActivityResult(3002, Activity.RESULT_OK, null);
        Pages.waitUntil(() -> shows("At ,"));
        assertTrue(shows("At ,"));

        // The app goes away: the updates it kept end with it.
        app.controller.pause().stop().destroy();
        app.controller = null;
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stepsAskForFitnessThenFillTheDailyTotalAndSyncItOnTheAlarm() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The step counter sensor is registered before the page opens, so the steps command can
        // find one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        open();
        tap("Count my steps");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The first tap asks for Google sign-in with fitness access rather than counting at once.
        assertEquals(2005, signIn.requestCode);

        // The sign-in screen grants the fitness scopes and answers 2005.
        GoogleSignIn.signIn(context, "walker@example.com", FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE).addDataType(DataType.TYPE_STEP_COUNT_DELTA).build());
        // receiveResult answers the intent that was started, so the activity sees it under its
        // request code 2005.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        Pages.waitUntil(() -> shows("Steps 0"));
        assertTrue(shows("Steps 0"));

        // Two readings of the cumulative counter, 1000 then 1042. The synced count is their
        // difference, 1042 - 1000 = 42, not either raw reading.
        for (float counter : new float[] {1000, 1042}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)).setValues(new float[] {counter}).build());
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // 3600000 ms is one hour between syncs.
        assertEquals(3600000, alarm.getIntervalMs());
        // Sending the alarm's PendingIntent by hand fires the sync without waiting for the
        // interval.
        alarm.operation.send();
        Pages.waitUntil(() -> requested("/steps", "stepcount=42"));
        assertTrue(requested("/steps", "stepcount=42"));

        // Stopped, then counted again: the sync alarm is set again.
        open();
        tap("Stop counting");
        Pages.waitUntil(() -> shows("Steps "));
        open();
        tap("Count my steps");
        assertEquals(3600000, shadowOf((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void geofencesAskForLocationFetchTheFencesNotifyOutliveTheAppAndStop() throws Exception {
        // GPS is on and the first fix is 12.6, 77.25, which the later leave notification shows to
        // be outside the fence.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveTo(12.6, 77.25);
        open();
        // The service is created by hand and its binder registered, so a bindService call from the
        // app binds to this very instance.
        ServiceController<MyGeoFenceService> service = Robolectric.buildService(MyGeoFenceService.class).create();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MyGeoFenceService.class),
                service.get().onBind(null));
        tap("Watch the shops");
        // The command first asks for fine location under request code 4; the grant is recorded in
        // the shadow and then answered by hand.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Granted: the service is started to fetch the fences, and the bound manager runs the action.
        Intent started = shadowOf(context).getNextStartedService();
        assertTrue(started.getBooleanExtra("geofence.fetchdata", false));
        // Running the start command on the captured intent performs the fetch its flag asks for.
        service.withIntent(started).startCommand(0, 1);
        String updated = context.getString(R.string.updated_geofence);
        // Waits until both the updated-fences toast shows and a request for Values_Req has gone
        // out.
        Pages.waitUntil(() -> updated.equals(ShadowToast.getTextOfLatestToast()) && requested("/webaxn", "action=Values_Req"));
        assertTrue(requested("/geofences.json", "null"));

        // A point close to 12.5, 77.25 counts as inside: the newest notification is the entering
        // message, and its tap intent names the fence's action.
        moveTo(12.5005, 77.2502);
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Notification enter = shown.get(shown.size() - 1);
        assertEquals("Welcome to the shop", enter.extras.getString(Notification.EXTRA_TEXT));
        Intent tapped = shadowOf(enter.contentIntent).getSavedIntent();
        assertEquals("com.geofence.action", tapped.getAction());
        assertEquals("Values_Req", tapped.getStringExtra("geofence_action"));
        // Back at 12.6 the newest notification is the leaving message.
        moveTo(12.6, 77.25);
        shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("See you", shown.get(shown.size() - 1).extras.getString(Notification.EXTRA_TEXT));
        moveTo(12.7, 77.25);
        // A further move away leaves the saved tap intent's action as it was.
        assertEquals("Values_Req", tapped.getStringExtra("geofence_action"));

        // The app goes away; the service runs on. A tap on the notification opens the app on the
        // fence's action; it binds to the service again and asks for fences newer than version 3.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, MyGeoFenceService.class);
        // Listing the service as running lets the rebuilt app find it alive after the old activity
        // is destroyed.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        app.controller.pause().stop().destroy();
        // The new activity is launched with the notification's saved intent, as a tap on it would
        // do.
        app.controller = Robolectric.buildActivity(WebAxnActivity.class, tapped).setup();
        activity = app.controller.get();
        // Steps is shown on Values_Req, so its showing means the fence's action ran at start.
        Pages.waitUntil(() -> shows("Steps "));
        assertTrue(requested("/geofences.json", "ver=3"));
        open();
        // Two seconds on the main looper let any delayed main-thread work run before Stop watching
        // is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        tap("Stop watching");
        // Stopping stops the service by class name and turns the stored geofence flag off.
        assertEquals(MyGeoFenceService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertFalse(AppSettings.getInstance(context).isGeofenceEnabled());

        // Watched again, then stopped by the system: its location updates end with it.
        Pages.waitUntil(() -> shows("Steps "));
        open();
        tap("Watch the shops");
        // Destroying the service, as the system may, must leave no location listener behind.
        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void anSmsCodeFillsTheWaitingFieldAndATimeoutEndsTheWait() throws Exception {
        open();
        tap("Wait for the code");
        // A successful retrieval carries the whole message, yet only the six-digit code ends up in
        // the field.
        sms(CommonStatusCodes.SUCCESS, "Your OTP:123456 is valid for 5 minutes");
        Pages.waitUntil(() -> shows("Code 123456"));
        assertTrue(shows("Code 123456"));

        open();
        tap("Wait for the code");
        // The helper stays active while waiting, and a timeout status ends the wait with no
        // message.
        assertTrue(SmsRetrieverHelper.getInstance(activity).isActive());
        sms(CommonStatusCodes.TIMEOUT, null);
        assertFalse(SmsRetrieverHelper.getInstance(activity).isActive());
    }

    private void sms(int status, String message) {
        // Setting the package keeps the broadcast to the app's own receivers; the idle below
        // delivers it.
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(context.getPackageName());
        intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(status));
        intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRingingCallHidesThePagesLoadingBar() throws Exception {
        open();
        activity.getPageManager().runAction("Values_Req", null);
        // While Values_Req loads, the page's progress bar is visible.
        ProgressBar bar = activity.getPageManager().getPageContext().getProgressBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        Intent ringing = new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // Every receiver registered for the phone-state action gets the ringing intent directly,
        // with the activity as its context, rather than through a system broadcast.
        for (BroadcastReceiver receiver : shadowOf(context).getReceiversForIntent(ringing)) {
            receiver.onReceive(activity, ringing);
        }
        assertEquals(View.GONE, bar.getVisibility());
    }
}
