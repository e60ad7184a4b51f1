package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics (the analytics service is not here). It keeps what the app
 * reports, the user id, user properties, the current screen (logged as the screen_view event,
 * as current SDKs do) and events, in this process and in the log.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private String userId;
    private final Map<String, String> userProperties = new HashMap<>();
    private final List<String> eventNames = new ArrayList<>();
    private final List<Bundle> eventParams = new ArrayList<>();

    /**
     * The context is ignored in this stub, while Firebase's getInstance uses it to reach the app's
     * context.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName());
        logEvent("screen_view", params);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id " + id);
    }

    /**
     * Firebase drops overlong or reserved names and clears the property on a null value; this stub
     * checks nothing and stores null.
     */
    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.i(TAG, "user property " + name + "=" + value);
    }

    public synchronized void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params);
        Log.i(TAG, "event " + name + " " + params);
    }

    /** Part of the stand-in: what was reported, as the analytics service would have received it. */
    public synchronized String getUserId() {
        return userId;
    }

    public synchronized Map<String, String> getUserProperties() {
        return Collections.unmodifiableMap(new HashMap<>(userProperties));
    }

    public synchronized List<String> getEventNames() {
        return new ArrayList<>(eventNames);
    }

    public synchronized List<Bundle> getEventParams() {
        return new ArrayList<>(eventParams);
    }
}
