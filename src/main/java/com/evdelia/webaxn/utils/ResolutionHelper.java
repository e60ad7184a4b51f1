/*
 * Keeps a single location helper that turns on LocationTracker's updates and reruns its settings
 * check after the user changes them.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

import unnamed.PageLoader;
import unnamed.WidgetModel;

/**
 * Location kept up to date in the background (request 3002). start() has LocationTracker check the
 * settings, report once that they are fine, then follow the location silently; the settings
 * screen's answer comes back as onResolved. stop() ends the updates.
 */
public class ResolutionHelper {

    private static ResolutionHelper instance;

    private final Context context;
    /**
     * True from start until stop. Both getInstance and onResolved look at it.
     */
    private boolean active;

    private ResolutionHelper(Context context) {
        this.context = context;
    }

    /** An idle helper is made anew, so it works on the caller's activity, not an earlier one. */
    public static ResolutionHelper getInstance(Context context) {
        // An active helper is kept even when another context asks, so a running watch is not
        // replaced midway.
        if (instance == null || !instance.active) {
            instance = new ResolutionHelper(context);
        }
        return instance;
    }

    /** The context given to getInstance must be the activity. */
    public void start(DrawableUtils.LocationListener listener) {
        // Set first, so an onResolved that arrives during the check already sees the helper as
        // active.
        active = true;
        LocationTracker.getInstance(context).start(-1, false, true, listener);
        LocationTracker.getInstance(context).checkLocationSettings(3002);
    }

    /** The page's watchlocation command (action=name): once the settings are fine, the action. */
    public void watch(String query, final PageLoader loader, final WidgetModel model) {
        final String action = DrawableUtils.parseParams(query).get("action");
        start(new DrawableUtils.LocationListener() {
            @Override
            public void onLocationResult(boolean success) {
                loader.runAction(action, model);
            }
        });
    }

    /** The settings were changed: check again; the listener hears of it and updates begin. */
    public void onResolved(boolean silent) {
        // Does nothing after stop, since stop clears the flag.
        if (active) {
            LocationTracker.getInstance(context).checkLocationSettings(3002);
        }
    }

    public boolean isActive() {
        return active;
    }

    public void stop() {
        active = false;
        LocationTracker.getInstance(context).removeUpdates();
        LocationTracker.getInstance(context).reset();
        // Cleared so that the next getInstance builds a fresh helper bound to the caller's
        // context.
        instance = null;
    }
}
