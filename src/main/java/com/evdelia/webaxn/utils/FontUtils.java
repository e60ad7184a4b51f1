package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * A page's one-shot location fix (request 3001). start() asks LocationTracker for a fix within the
 * page's age; when the location settings need changing, the settings screen answers 3001 to
 * WebAxnActivity, which calls onResolved (retry) or onCancelled (the fix fails).
 */
public class FontUtils {

    private static FontUtils instance;

    private final Context context;
    private DrawableUtils.LocationListener listener;

    private FontUtils(Context context) {
        this.context = context;
    }

    public static FontUtils getInstance(Context context) {
        if (instance == null) {
            instance = new FontUtils(context);
        }
        return instance;
    }

    /** The context given to getInstance must be the activity. */
    public void start(long maxAge, DrawableUtils.LocationListener listener) {
        this.listener = listener;
        LocationTracker.getInstance(context).start(maxAge, true, false, listener);
        LocationTracker.getInstance(context).checkLocationSettings(3001);
    }

    /** The settings were changed: check again, and the fix follows. */
    public void onResolved(boolean silent) {
        LocationTracker.getInstance(context).checkLocationSettings(3001);
    }

    /** The settings were left as they were: no fix. */
    public void onCancelled(boolean silent) {
        if (!silent && listener != null) {
            listener.onLocationResult(false);
        }
        listener = null;
        LocationTracker.getInstance(context).resetIfNotSilent();
    }

    public void release() {
        listener = null;
        instance = null;
    }
}
