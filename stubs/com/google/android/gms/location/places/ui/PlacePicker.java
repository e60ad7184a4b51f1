package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services' PlacePicker (Places API, discontinued in 2019). The intent
 * asks a map screen to pick a place; that screen answers with the extras "latitude", "longitude"
 * (double) and "address" (String, optional), which getPlace reads back.
 */
public class PlacePicker {
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static Place getPlace(Context context, Intent data) {
        if (data == null || !data.hasExtra("latitude") || !data.hasExtra("longitude")) {
            return null;
        }
        final LatLng latLng = new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
        final String address = data.getStringExtra("address");
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }
        };
    }

    public static class IntentBuilder {
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE).setPackage(activity.getPackageName());
        }
    }
}
