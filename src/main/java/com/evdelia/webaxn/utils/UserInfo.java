package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * What the app knows of the phone and its user.
 */
public class UserInfo {

    private final Context context;

    public UserInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    // ---- transport ----

    /** The phone's IMEI, "" when the phone does not give it (no telephony or no permission). */
    public static String getImei(Context context) {
        String imei = null;
        try {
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
            for (java.net.NetworkInterface networkInterface : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (java.net.InetAddress address : java.util.Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof java.net.Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    // ---- activity ----

    // ---- commands ----

    // ---- device ----

}
