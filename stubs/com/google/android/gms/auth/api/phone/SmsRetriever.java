package com.google.android.gms.auth.api.phone;

import android.content.Context;

/**
 * Stand-in for Google Play services' SmsRetriever: the broadcast and extras it delivers to the app
 * (SMS_RETRIEVED_ACTION with EXTRA_STATUS and EXTRA_SMS_MESSAGE), and its client.
 */
public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context);
    }
}
