/*
 * Checks that a geofence store keeps every fence parsed from a server-style JSON reply. It also
 * checks that the store hands back at most 50 fences, nearest first from a location, or the first
 * 50 stored when no location is known.
 */
package com.evdelia.webaxn.geofence;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceStoreTest {

    private static List<String> ids(List<Geofence> fences) {
        List<String> ids = new ArrayList<>();
        for (Geofence g : fences) {
            ids.add(g.getRequestId());
        }
        return ids;
    }

    @Test
    public void theServersFencesAreStoredAndTheNearestComeFirst() {
        // 60 fences along a meridian, fence i at 0.01 degree (about 1.1 km) times i north.
        StringBuilder json = new StringBuilder("{\"status\":0,\"result\":[");
        for (int i = 0; i < 60; i++) {
            json.append(i == 0 ? "" : ",").append("{\"VER\":7,\"FENCEID\":\"").append(i)
                    .append("\",\"LAT\":").append(i / 100.0).append(",\"LON\":0,\"RADIUS\":100,\"ENTERDESC\":\"in\"}");
        }
        GeoFenceDataModel data = new Gson().fromJson(json.append("]}").toString(), GeoFenceDataModel.class);
        GeofenceStore store = new GeofenceStore(RuntimeEnvironment.getApplication());
        for (GeofenceObj fence : data.result) {
            store.saveGeofence(fence.getFENCEID(), fence);
        }

        Location here = new Location("gps");
        here.setLatitude(0.297);
        // At latitude 0.297, fence 30 is 0.003 degrees away and fence 29 is 0.007 degrees away, so
        // fence 30 comes first.
        List<String> nearest = ids(store.getNearestGeofences(here));
        assertEquals(50, nearest.size());
        assertEquals("30", nearest.get(0));
        // All 60 fences stay stored, although only 50 are returned.
        assertEquals(60, store.getFenceCount());
        // Fence i lies |i - 29.7| hundredths of a degree away, so the 50 nearest are 5 through 54.
        // Fence 5 (24.7) and fence 54 (24.3) are inside, while fence 4 (25.7) and fence 55 (25.3)
        // fall outside.
        assertEquals(true, nearest.contains("5") && nearest.contains("54"));
        assertEquals(false, nearest.contains("4") || nearest.contains("55"));

        // With no fix yet the fences are still registered: the first 50 stored.
        List<String> withoutFix = ids(store.getNearestGeofences(null));
        assertEquals(50, withoutFix.size());
        assertEquals("0", withoutFix.get(0));
    }
}
