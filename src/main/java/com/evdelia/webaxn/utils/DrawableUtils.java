package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.widgeconsumer.R;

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

    /** Receives the answer to a permission request. */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /** Told which callback waits for the answer to the permission request just made. */
    public interface PermissionRequestListener {
        void onRequest(PermissionCallback callback);
    }

    /** The running WebAxnActivity, null once it is destroyed. */
    public static Activity activity;
    /** Set while a permission request is on screen, so resuming from it does not restart. */
    public static boolean permissionRequested;
    /** False makes the next app-scheme link only set schemeName, without running its action. */
    public static boolean schemeHandlingEnabled = true;
    public static String schemeName;
    /** Set while a camera, crop or other app's screen is open over the activity. */
    public static boolean externalActivityOpen;
    public static boolean inBackground;
    public static boolean destroyed;
    public static boolean skipResumeCheck;
    public static boolean restarted;
    public static ProgressDialog progressDialog;
    public static AlertDialog alertDialog;

    /** Shows message with one button that closes it. */
    public static void showAlert(Context context, String message, String button, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(button, null);
        builder.setCancelable(cancelable);
        alertDialog = builder.show();
    }

    /** Shows the message the server set under key (AppSettings property); nothing when it has none. */
    public static void showMessage(Context context, String key) {
        String message = AppSettings.getInstance(context).getProperty(key);
        if (!TextUtils.isEmpty(message)) {
            showAlert(context, message, context.getString(R.string.ok), true);
        }
    }

    /** Removes notification id from the status bar, or every notification of the app when all. */
    public static void cancelNotification(Context context, int id, boolean all) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (all) {
            manager.cancelAll();
        } else {
            manager.cancel(id);
        }
    }

    /** Forgets the state of the current session: the app link, its query and the pending screens. */
    public static void resetState() {
        hasExtraParams = false;
        extraParams = null;
        schemeName = null;
        schemeHandlingEnabled = true;
        permissionRequested = false;
        externalActivityOpen = false;
        skipResumeCheck = false;
    }

    /** Drops what is kept for the activity when it is destroyed. */
    public static void release(Context context) {
        resetState();
    }

    // ---- commands ----

    /** While false, the command handlers skip their follow-up action. */
    public static boolean enabled = true;

    /** True when the setting "secureserverurl" is set (FormSerializer sets it before each body). */
    public static boolean secureServer;

    /** Debug and test modes, reported to the server in each request body. */
    public static boolean debugMode;
    public static boolean testMode;

    /** An inter-app payload waiting to be sent once with the next request body. */
    public static boolean interAppEnabled;
    public static boolean interAppPending;
    public static String interAppPayload;

    private static boolean fastPath;

    /** True when requests take the fast path (reported in debug mode). */
    public static boolean isFastPath() {
        return fastPath;
    }

    /** The action groups the pages declared: each names an action and the fields sent with it. */
    public static java.util.Vector<unnamed.ElementGroup> groups = new java.util.Vector<unnamed.ElementGroup>();

    /**
     * Splits "k=v&k=v" at each "&" and each pair at its first "=". Keys are trimmed, values kept
     * as written; pairs without "=" are skipped. Never returns null.
     */
    public static java.util.HashMap<String, String> parseParams(String query) {
        java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int pos = pair.indexOf('=');
                if (pos != -1) {
                    params.put(pair.substring(0, pos).trim(), pair.substring(pos + 1));
                }
            }
        }
        return params;
    }

    /**
     * Returns the declared group named after the action, or null when there is none or it is
     * already pending.
     */
    public static unnamed.ElementGroup resolveElementGroup(String action, java.util.Vector<unnamed.ElementGroup> pending) {
        for (unnamed.ElementGroup group : groups) {
            if (group.name != null && group.name.equals(action)) {
                return (pending != null && pending.contains(group)) ? null : group;
            }
        }
        return null;
    }

    /** Returns the app's drawable resource of that name, or null when there is none. */
    public static android.graphics.drawable.Drawable loadDrawable(android.content.Context context, String name) {
        int id = name != null ? context.getResources().getIdentifier(name, "drawable", context.getPackageName()) : 0;
        return id != 0 ? context.getDrawable(id) : null;
    }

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
