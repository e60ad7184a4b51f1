/*
 * Saves geofences fetched from the server, and the tracking settings, in the private
 * SharedPreferences file "GeoFenceSharedPref". Each fence is stored as Gson JSON under its own id,
 * and "geofence.KEY_ID" holds all ids joined by "|". getNearestGeofences reads that index, sorts
 * the fences by great-circle distance and returns at most 50 as Geofence objects.
 * clearKeepSettings wipes everything except the fetch URL, accuracy and interval written by
 * GeofenceManager.start.
 */
package com.evdelia.webaxn.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
 A store to save locally the fetched from server geofences
*/
public class GeofenceStore {
    private Context context;
    private static GeofenceStore instance;
    private SharedPreferences prefs;
    private final boolean disabled = false;

    /**
     * The first context given is kept; the constructor is public, so other instances can still be
     * created directly.
     */
    public static GeofenceStore getInstance(Context context) {
        if (instance == null)
            instance = new GeofenceStore(context);

        return instance;
    }

    public GeofenceStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("GeoFenceSharedPref", Context.MODE_PRIVATE);
    }

    /**
     * Get a list of geofences in NearBy based on location, at most 50
     *
     * @param location To calculate distance from current place
     * @return list of geofences
     */
    public ArrayList<Geofence> getNearestGeofences(Location location) {

        ArrayList<Geofence> nearest = new ArrayList();
        ArrayList<GeofenceObj> list = new ArrayList();

        // An empty or missing index returns an empty list and leaves the stored fence count
        // unchanged.
        String ids = prefs.getString("geofence.KEY_ID", null);
        if (!TextUtils.isEmpty(ids)) {
            // The bar is written as "[|]" because a bare "|" is regex alternation and would split
            // between every character.
            String[] fence_ids = ids.split("[|]");
            // The count is the number of ids in the index, including ids whose JSON is missing.
            setFenceCount(fence_ids.length);
            for (int i = 0; i < fence_ids.length; i++) {
                // An id with no stored JSON throws here and is skipped. Without a location every
                // fence counts as distance 0, so the first 50 stored are kept.
                try {
                    GeofenceObj fence = getGeofence(fence_ids[i]);
                    fence.distance = location == null ? 0 : distanceMeters(location.getLatitude(), location.getLongitude(), fence.getLAT(), fence.getLON());

                    list.add(fence);
                } catch (Exception ex) {
                }
            }
            // sort by nearest
            Collections.sort(list, new Comparator<GeofenceObj>() {
                public int compare(GeofenceObj one, GeofenceObj two) {
                    return Double.valueOf(one.distance).compareTo(two.distance);
                }
            });

            // For example, 80 stored fences give the 50 closest; 10 give all 10.
            for (int j = 0; j < list.size() && j < 50; j++) {
                nearest.add(list.get(j).toGeofence());
            }
        }

        return nearest;
    }

    /**
     * Returns null when nothing, or an empty string, is stored under id.
     */
    public GeofenceObj getGeofence(String id) {
        Gson gson = new Gson();
        String json = prefs.getString(id, null);
        GeofenceObj obj = null;
        if (!TextUtils.isEmpty(json))
            obj = gson.fromJson(json, GeofenceObj.class);

        return obj;
    }

    /**
     * The id is appended to the index only when no JSON exists for it yet, so re-saving replaces
     * the JSON without adding a duplicate id. For example, saving "c" to index "a|b" gives
     * "a|b|c".
     */
    public void saveGeofence(String id, GeofenceObj obj) {
        SharedPreferences.Editor ed = prefs.edit();
        GeofenceObj currentObj = getGeofence(id);
        if (currentObj == null) {
            String ids = prefs.getString("geofence.KEY_ID", null);
            if (!TextUtils.isEmpty(ids)) {
                ids += ("|" + id);
            } else
                ids = id;


            ed.putString("geofence.KEY_ID", ids);
        }

        Gson gson = new Gson();
        String json = gson.toJson(obj);
        ed.putString(id, json);
        // The index update and the JSON go into one edit, which commit writes synchronously.
        ed.commit();
    }

    public void setVersion(long version) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("geofence.KEY_VERSION", version);
        ed.commit();
    }


    public long getVersion() {
        // 0 when no version was ever saved.
        return prefs.getLong("geofence.KEY_VERSION", 0);
    }


    public void setLocationAccuracy(int accuracy) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("geofence.KEY_LOCATION_ACCURACY", accuracy);
        ed.commit();
    }

    public void setUpdateInterval(long interval) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("geofence.KEY_LOCATION_UPDATE_INTERVAL", interval);
        ed.commit();
    }

    public void setFetchUrl(String url) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("geofence.KEY_GEOFENCE_FETCH_URL", url);
        ed.commit();
    }

    public String getFetchUrl() {
        return prefs.getString("geofence.KEY_GEOFENCE_FETCH_URL", null);
    }

    public int getLocationAccuracy() {
        return prefs.getInt("geofence.KEY_LOCATION_ACCURACY", 0);
    }

    public long getUpdateInterval() {
        // Falls back to 480000 ms, that is 8 minutes, when no interval was saved.
        return prefs.getLong("geofence.KEY_LOCATION_UPDATE_INTERVAL", 1000 * 60 * 8);
    }


    public void setFenceCount(int count) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("geofence.KEY_COUNT", count);
        ed.commit();
    }

    public int getFenceCount() {
        return prefs.getInt("geofence.KEY_COUNT", 0);
    }

    /**
     * calculate distance
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula with an earth radius of 6372.8 km; the last step turns km into meters.
        // For example, 1 degree of latitude at the same longitude gives c ≈ 0.017453 rad, which is
        // about 111227 m.
        double R = 6372.8; // In kilometers
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.asin(Math.sqrt(a));

        return R * c * 1000;
    }

    /**
     * delete the current geofence store
     */
    public void clearKeepSettings() {
        // The three settings are read before the clear and written back afterwards. Defaults are
        // written back too: an unset interval is stored as 480000, and a null URL leaves that key
        // unset. Fences, the index, the version and the count are gone.
        SharedPreferences.Editor ed = prefs.edit();

        String fetchUrl = getFetchUrl();
        int accuracy = getLocationAccuracy();
        long interval = getUpdateInterval();


        ed.clear();
        ed.commit();

        // save previous settings when geofences are fetched again from server
        setFetchUrl(fetchUrl);
        setLocationAccuracy(accuracy);
        setUpdateInterval(interval);
    }
}
