/*
 * Runs a page's one-shot location request. fix parses the command, and start hands the listener to
 * LocationTracker and asks it to check the location settings under request 3001. When a result
 * arrives, the listener writes latitude and longitude into the named page fields and then runs the
 * page action. A declined settings change ends in onCancelled, which fails the listener unless the
 * cancel is silent. The listener lives in one field, so only the latest request can be cancelled.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

import java.util.HashMap;

import unnamed.PageLoader;
import unnamed.WidgetModel;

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

    /**
     * The first context passed in is kept for all later calls, so start's note about the activity
     * applies to that first call.
     */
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

    /**
     * The page's location command (maxage=ms&lat=field&lon=field&action=name): a fix, its latitude
     * and longitude into the fields (or page variables) lat and lon name, "" when no fix came;
     * then the action.
     */
    public void fix(String query, final PageLoader loader, final WidgetModel model) {
        final HashMap<String, String> params = DrawableUtils.parseParams(query);
        // "maxage=5000&lat=la&lon=lo&action=go" gives 5000. A missing or non-numeric maxage makes
        // parseLong throw, which leaves -1.
        long maxAge = -1;
        try {
            maxAge = Long.parseLong(params.get("maxage"));
        } catch (NumberFormatException e) {
            // no age asked: -1
        }
        start(maxAge, new DrawableUtils.LocationListener() {
            @Override
            public void onLocationResult(boolean success) {
                LocationTracker tracker = LocationTracker.getInstance(context);
                // Both writes pass send false, and the page action below runs only after both
                // fields hold their values.
                DrawableUtils.applyParam(context, loader.getPageContext(), params.get("lat"), success ? tracker.getLatitude() : "", loader, false);
                DrawableUtils.applyParam(context, loader.getPageContext(), params.get("lon"), success ? tracker.getLongitude() : "", loader, false);
                loader.runAction(params.get("action"), model);
            }
        });
    }

    /** The settings were changed: check again, and the fix follows. */
    public void onResolved(boolean silent) {
        LocationTracker.getInstance(context).checkLocationSettings(3001);
    }

    /** The settings were left as they were: no fix. */
    public void onCancelled(boolean silent) {
        // A silent cancel does not call onLocationResult, so the page action from fix does not
        // run.
        if (!silent && listener != null) {
            listener.onLocationResult(false);
        }
        // Cleared either way, so a later cancel cannot report to this request again.
        listener = null;
        LocationTracker.getInstance(context).resetIfNotSilent();
    }

    public void release() {
        listener = null;
        instance = null;
    }
}
