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

    // ---- activity ----

    // ---- commands ----

    /** The phone's own number, or null when unknown or not permitted. */
    public static String getMsisdn(Context context) {
        try {
            android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephony != null ? telephony.getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The first e-mail address among the device's accounts, or null. */
    public static String getEmail(Context context) {
        try {
            for (android.accounts.Account account : android.accounts.AccountManager.get(context).getAccounts()) {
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
        if ("msisdn".equals(name)) {
            return getMsisdn(context);
        } else if ("email".equals(name)) {
            return getEmail(context);
        }
        return null;
    }

    // ---- device ----

}
