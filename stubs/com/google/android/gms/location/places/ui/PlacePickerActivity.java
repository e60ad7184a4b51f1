package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the Places picker screen that PlacePicker's intent (PICK_PLACE) opens (Play
 * services' Places, discontinued). With no map to pick on, it answers RESULT_OK with the device's
 * last known location (LocationManager, through the fused location stand-in) as "latitude" and
 * "longitude", and, when Android's Geocoder gives one, its address as "address"; with no
 * location it answers RESULT_CANCELED.
 */
public class PlacePickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading getResult() straight away works only because the fused client in this stub
        // completes its task before returning it.
        Location location = LocationServices.getFusedLocationProviderClient(this).getLastLocation().getResult();
        if (location != null) {
            Intent place = new Intent().putExtra("latitude", location.getLatitude())
                    .putExtra("longitude", location.getLongitude());
            try {
                List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    place.putExtra("address", addresses.get(0).getAddressLine(0));
                }
            } catch (IOException e) {
                // no geocoder: the place is its position alone
            }
            setResult(RESULT_OK, place);
        }
        finish();
    }
}
