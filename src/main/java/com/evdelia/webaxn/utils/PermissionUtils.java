/*
 * Wraps the support library's permission calls: it checks one or many permissions, asks for a set,
 * and tells whether a refusal should be explained first.
 */
package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions: whether they are held, asking for them, and whether a rationale is due.
 * The answer reaches WebAxnActivity.onRequestPermissionsResult under the request code.
 */
public class PermissionUtils {

    /** True when every one of permissions is granted. */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission not held. An empty array has nothing to fail, so it
        // returns true.
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Compares the platform's answer with PERMISSION_GRANTED, so anything other than a grant
        // gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for permissions; context must be an Activity. */
    public static void requestPermissions(Context context, String[] permissions, int requestCode) {
        // The cast throws ClassCastException for a context that is not an Activity. The call
        // returns at once, and the user's answer arrives later.
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }

    /** True when the user refused before without choosing "don't ask again"; context must be an Activity. */
    public static boolean shouldShowRationale(Context context, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
    }
}
