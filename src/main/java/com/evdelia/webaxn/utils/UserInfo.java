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

    // ---- device ----

}
