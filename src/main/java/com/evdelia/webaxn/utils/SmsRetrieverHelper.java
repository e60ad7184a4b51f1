package com.evdelia.webaxn.utils;

import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetriever;

/**
 * One wait for an SMS code: start() asks Play services' SMS retriever for the next message to this
 * app and keeps the code's prefix, its length and the listener that SmsRetrieverReceiver reports
 * to, until stop().
 */
public class SmsRetrieverHelper {

    /** Receives the code cut from the message (null when the prefix is absent), or the timeout. */
    public interface Listener {
        void onCodeReceived(String code);

        void onTimeout();
    }

    private static SmsRetrieverHelper instance;

    private final Context context;
    private boolean active;
    private String prefix;
    private int codeLength;
    private Listener listener;

    private SmsRetrieverHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static SmsRetrieverHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SmsRetrieverHelper(context);
        }
        return instance;
    }

    public void start(String prefix, int codeLength, Listener listener) {
        this.prefix = prefix;
        this.codeLength = codeLength;
        this.listener = listener;
        active = true;
        SmsRetriever.getClient(context).startSmsRetriever();
    }

    public void stop() {
        active = false;
        listener = null;
    }

    public boolean isActive() {
        return active;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getCodeLength() {
        return codeLength;
    }

    public Listener getListener() {
        return listener;
    }
}
