package com.evdelia.webaxn.utils;

/**
 * The app's shared static state and helpers: actions, permissions, dialogs and drawables.
 */
public class DrawableUtils {

    // ---- transport ----

    /** A deep link's query ("&k=v"), appended once to the next page POST while hasExtraParams is set. */
    public static String extraParams;
    public static boolean hasExtraParams;
    /** Sends the x-device-ip header (page requests of actionType 4, every image POST). */
    public static boolean sendDeviceIp;

    // ---- widgets ----

    // ---- activity ----

    // ---- commands ----

    // ---- device ----

}
