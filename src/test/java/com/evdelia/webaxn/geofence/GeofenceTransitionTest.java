package com.evdelia.webaxn.geofence;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final List<String> broadcasts = new ArrayList<>();

    private void moveTo(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification fenceNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void fencesFromTheServerAreRegisteredAndTheirEnterAndExitNotified() throws Exception {
        final byte[] body = ("{\"status\":0,\"result\":[{\"VER\":3,\"FENCEID\":\"7\",\"LAT\":12.5,\"LON\":77.25,\"RADIUS\":200,"
                + "\"ENTERACTION\":\"Shop_Req\",\"ENTERDESC\":\"Welcome to the shop\",\"EXITACTION\":\"Bye_Req\",\"EXITDESC\":\"See you\"}]}")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fences", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            app.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction()); }
            }, new IntentFilter("com.evdelia.webaxn.geofence.hideprogress"), Context.RECEIVER_NOT_EXPORTED);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            moveTo(12.6, 77.25);
            GeofenceStore.getInstance(app).setFetchUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/fences");

            Robolectric.buildService(MyGeoFenceService.class, new Intent().putExtra("geofence.fetchdata", true))
                    .create().startCommand(0, 1);
            for (int i = 0; i < 200 && broadcasts.isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(3, GeofenceStore.getInstance(app).getVersion());

            moveTo(12.5005, 77.2502);
            Notification enter = fenceNotification();
            assertEquals("Welcome to the shop", enter.extras.getString(Notification.EXTRA_TEXT));
            Intent tap = shadowOf(enter.contentIntent).getSavedIntent();
            assertEquals("com.geofence.action", tap.getAction());
            assertEquals("Shop_Req", tap.getStringExtra("geofence_action"));

            moveTo(12.6, 77.25);
            assertEquals("See you", fenceNotification().extras.getString(Notification.EXTRA_TEXT));
        } finally {
            server.stop(0);
        }
    }
}
