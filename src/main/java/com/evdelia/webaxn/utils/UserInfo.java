/*
 * Reads device and user facts for the page: identifiers, network state, phone number and e-mail,
 * sign-in status and properties set by the server. Most of this goes through static methods that
 * turn failures into "" or null. It also holds process-wide pause flags and the one phone-state
 * listener a command may install, which release stops and clears when the activity goes away.
 * lookupValue is the entry point TemplateUtils uses for placeholders.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * What the app knows of the phone and its user.
 */
public class UserInfo {

    private final Context context;

    public UserInfo(Context context) {
        // Keeps the application context, so holding a UserInfo does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    /** The phone's IMEI, "" when the phone does not give it (no telephony or no permission). */
    public static String getImei(Context context) {
        String imei = null;
        try {
            // Any exception, such as a SecurityException when permission is missing, is swallowed
            // and gives "".
            imei = ((android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (Exception e) {
        }
        return (imei == null) ? "" : imei;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /** The first IPv4 address of an interface that is up and not loopback, "" when there is none. */
    public static String getDeviceIp(Context context) {
        try {
            // Interfaces come in the order the system lists them. With Wi-Fi and mobile both up,
            // the address returned belongs to whichever interface comes first.
            for (java.net.NetworkInterface networkInterface : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (java.net.InetAddress address : java.util.Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped, so an interface with only IPv6 falls through to
                    // the next one.
                    if (address instanceof java.net.Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Only one call listener is kept. Setting a new one drops the reference to the old one without
     * stopping it.
     */
    private static CallListener callListener;
    /**
     * Shared by every caller in the process; release resets both to false.
     */
    private static boolean listenersPaused;
    private static boolean updatesPaused;

    /** The connection in use: 0 none, 1 mobile data, 2 another kind, 3 Wi-Fi. */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 3;
        }
        // Any type other than Wi-Fi or mobile, such as Ethernet, gives 2.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 2;
    }

    /** The phone-state listener a command set up with setCallListener, or null. */
    public static CallListener getCallListener() {
        return callListener;
    }

    public static void setCallListener(CallListener listener) {
        callListener = listener;
    }

    /** While the app is in the background, the listeners and updates of the commands are paused. */
    public static void pauseListeners(Context context) {
        listenersPaused = true;
    }

    public static void resumeListeners(Context context) {
        listenersPaused = false;
    }

    public static boolean areListenersPaused() {
        return listenersPaused;
    }

    public static void pauseUpdates(Context context) {
        updatesPaused = true;
    }

    public static void resumeUpdates(Context context) {
        updatesPaused = false;
    }

    public static boolean areUpdatesPaused() {
        return updatesPaused;
    }

    /** True when the server turned the background service on (the "backgroundservice" property is "1"). */
    public static boolean isBackgroundServiceEnabled(Context context) {
        // Any other value, or no value at all, gives false.
        return "1".equals(AppSettings.getInstance(context).getProperty("backgroundservice"));
    }

    /** Stops the call listener and forgets it, when the activity is destroyed. */
    public static void release(Context context) {
        if (callListener != null) {
            // Unregisters from the telephony service before forgetting the listener, so no events
            // arrive after the activity is gone.
            callListener.stop();
            callListener = null;
        }
        listenersPaused = false;
        updatesPaused = false;
    }

    /** Listens to the phone's state (PhoneStateListener events) while the app is in front. */
    public static class CallListener extends PhoneStateListener {
        /**
         * Null until start, so calling stop before start does nothing.
         */
        private TelephonyManager telephony;

        public void start(Context context, int events) {
            telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // events is a mask of PhoneStateListener LISTEN_ flags, passed on as given.
            telephony.listen(this, events);
        }

        public void stop() {
            if (telephony != null) {
                telephony.listen(this, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /** The sign-in mode the server set (setting "loginmode"): 1 asks the user to sign in; 0 when unset. */
    public static int getLoginMode(Context context) {
        String mode = AppSettings.getInstance(context).getProperty("loginmode");
        try {
            // A value that is not a whole number, for example "yes", also reads as 0.
            return mode == null ? 0 : Integer.parseInt(mode);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True when a user is signed in (the sign-in service's last account). */
    public static boolean isLoggedIn(Context context) {
        return com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    /** The signed-in user of the running activity, or null. */
    public static Object getCurrentUser() {
        // Uses the activity kept by DrawableUtils. When none is set, it gives null without asking
        // the sign-in service.
        return DrawableUtils.activity == null ? null
                : com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(DrawableUtils.activity);
    }

    /** The phone's own number, or null when unknown or not permitted. */
    public static String getMsisdn(Context context) {
        try {
            android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The number may be empty or null even with permission, because the SIM need not hold
            // it.
            return telephony != null ? telephony.getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The first e-mail address among the device's accounts, or null. */
    public static String getEmail(Context context) {
        try {
            for (android.accounts.Account account : android.accounts.AccountManager.get(context).getAccounts()) {
                // Accounts come in AccountManager's order, and the first name shaped like an
                // e-mail address wins. A name that is only a phone number, for example, is
                // skipped.
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (SecurityException e) {
        }
        return null;
    }

    /** The user's value of that name: "msisdn" or "email"; null for others. */
    public static String lookupValue(Context context, String name) {
        // Names are matched exactly and with case, so "Email" gives null.
        if ("msisdn".equals(name)) {
            return getMsisdn(context);
        } else if ("email".equals(name)) {
            return getEmail(context);
        }
        return null;
    }

}
