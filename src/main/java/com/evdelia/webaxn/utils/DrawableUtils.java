package com.evdelia.webaxn.utils;

/**
 * The app's shared static state and helpers: actions, permissions, dialogs and drawables.
 */
public class DrawableUtils {

    // ---- transport ----

    // ---- widgets ----

    // ---- activity ----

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

}
