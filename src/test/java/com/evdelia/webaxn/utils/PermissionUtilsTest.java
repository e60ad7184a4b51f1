/*
 * Checks PermissionUtils against Robolectric's shadows: hasPermissions over the application, and
 * requestPermissions and shouldShowRationale on a set-up Activity.
 */
package com.evdelia.webaxn.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void permissionsAreHeldOnlyWhenEveryOneIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Only CAMERA is granted, so a list that adds READ_CONTACTS is not held: one missing
        // permission makes the whole check false.
        assertTrue(PermissionUtils.hasPermissions(app, new String[] {Manifest.permission.CAMERA}));
        assertFalse(PermissionUtils.hasPermissions(app,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS}));
    }

    @Test
    public void aRequestReachesTheActivityUnderItsCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The request code (here 3) and the permission array reach the activity unchanged, as the
        // shadow's last recorded request shows.
        PermissionUtils.requestPermissions(activity, new String[] {Manifest.permission.READ_CONTACTS}, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        // Nothing marks a rationale as needed in the shadow activity, so it reports false.
        assertFalse(PermissionUtils.shouldShowRationale(activity, Manifest.permission.READ_CONTACTS));
    }
}
