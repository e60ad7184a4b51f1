package com.evdelia.webaxn.utils;

/**
 * The app's shared static state and helpers: actions, permissions, dialogs and drawables.
 */
public class DrawableUtils {

    // ---- transport ----

    // ---- widgets ----

    // ---- activity ----

    // ---- commands ----

    // ---- device ----

    /** Raised by PhoneStateReceiver for every phone-state broadcast. */
    public static boolean phoneStateChanged;

    /** The outcome of a location fix (LocationTracker): true when a fix arrived. */
    public interface LocationListener {
        void onLocationResult(boolean success);
    }

    /** Encodes a command query for storing (extractQueryString gives it back). */
    public static String encodeParams(String query) {
        return query == null ? null : android.util.Base64.encodeToString(
                query.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
    }

    /** The query that encodeParams stored; null when the text is not such an encoding. */
    public static String extractQueryString(String encoded) {
        try {
            return new String(android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
