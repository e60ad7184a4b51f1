/*
 * Keeps the process's single record of the device: the application context and a DisplayInfo read
 * from the display metrics when the instance is made. After a rotation, callers refresh the size
 * with updateDisplayInfo. The bar heights are only what was last set, 0 before that. isEnabled
 * reads the "config" property from AppSettings on every call, and getConfig returns this same
 * object.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What the app knows of the device it runs on; one instance for the process.
 */
public class AppContext {

    private static AppContext instance;

    private final Context context;
    private final DisplayInfo displayInfo;

    private AppContext(Context context) {
        // Keeps the application context rather than the one passed in, so the process-long
        // instance does not hold an activity alive.
        this.context = context.getApplicationContext();
        displayInfo = new DisplayInfo();
        displayInfo.refresh(this.context);
    }

    public static synchronized AppContext getInstance(Context context) {
        if (instance == null) {
            instance = new AppContext(context);
        }
        return instance;
    }

    public DisplayInfo getDisplayInfo() {
        return displayInfo;
    }

    /** Reads the screen's size again (after a rotation). */
    public void updateDisplayInfo() {
        displayInfo.refresh(context);
    }

    /** The app's configuration switch, as the server set it (setting "config"). */
    public AppContext getConfig() {
        return this;
    }

    public boolean isEnabled() {
        return "true".equals(AppSettings.getInstance(context).getProperty("config"));
    }

    /** The screen's size in pixels and its density. */
    public static class DisplayInfo {
        private float density;
        private int width;
        private int height;

        public void refresh(Context context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }

        public float getDensity() {
            return density;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** A screen whose smaller side is 600 dp or more. */
        public boolean isTablet() {
            // The density > 0 check guards the division. For example, 1080×1920 at density 3 gives
            // 360 dp (not a tablet), and 1600×2560 at density 2 gives 800 dp (a tablet).
            return density > 0 && Math.min(width, height) / density >= 600;
        }

        /** The user asked for larger text than normal in the system settings. */
        public boolean isLargeText() {
            // Reads the system configuration, not the stored metrics, so it follows the current
            // font scale without a refresh; 1.0 is the normal scale.
            return android.content.res.Resources.getSystem().getConfiguration().fontScale > 1f;
        }

        private int statusBarHeight;
        private int actionBarHeight;

        public void setStatusBarHeight(int height) {
            statusBarHeight = height;
        }

        public int getStatusBarHeight() {
            return statusBarHeight;
        }

        public void setActionBarHeight(int height) {
            actionBarHeight = height;
        }

        public int getActionBarHeight() {
            return actionBarHeight;
        }

    }
}
