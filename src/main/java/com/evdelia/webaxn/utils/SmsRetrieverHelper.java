/*
 * Tracks one wait through the SMS retriever. start stores the expected prefix, code length and
 * listener in shared state, then asks Play services to listen. stop clears the listener and the
 * active flag, so later reports find nothing to call. fill connects a page command to this: it
 * writes the received code into a target and then runs the page action.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.util.HashMap;

import unnamed.PageLoader;
import unnamed.WidgetModel;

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
        // The application context outlives any activity, which suits a helper kept for the whole
        // process. The given context is used only when there is no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static SmsRetrieverHelper getInstance(Context context) {
        // Made once and never replaced, so every caller shares the same wait state.
        if (instance == null) {
            instance = new SmsRetrieverHelper(context);
        }
        return instance;
    }

    public void start(String prefix, int codeLength, Listener listener) {
        this.prefix = prefix;
        this.codeLength = codeLength;
        this.listener = listener;
        // All state is set before the retriever starts, so the receiver finds the prefix, length
        // and listener ready.
        active = true;
        SmsRetriever.getClient(context).startSmsRetriever();
    }

    /**
     * The page's SMS code command (prefix=text&len=n&target=field&action=name): waits for the
     * message; its code goes into the field (or page variable) target names and the action runs.
     * Any message, or the timeout, ends the wait.
     */
    public void fill(String query, final PageLoader loader, final WidgetModel model) {
        final HashMap<String, String> params = DrawableUtils.parseParams(query);
        int length = 0;
        try {
            // A missing len makes parseInt throw as well, so length stays 0.
            length = Integer.parseInt(params.get("len"));
        } catch (NumberFormatException e) {
            // no length: no code is cut
        }
        start(params.get("prefix"), length, new Listener() {
            @Override
            public void onCodeReceived(String code) {
                // Ends the wait before anything else, so a second message finds no listener
                // through getListener.
                stop();
                if (code != null) {
                    // Writes the code into target before the action runs, so the action sees the
                    // new value.
                    DrawableUtils.applyParam(context, loader.getPageContext(), params.get("target"), code, loader, false);
                    loader.runAction(params.get("action"), model);
                }
            }

            @Override
            public void onTimeout() {
                stop();
            }
        });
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
