package com.google.android.gms.fitness;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** Stand-in for Google Fit's Fitness: the history and recording clients of a signed-in account. */
public class Fitness {

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(context, account);
    }

    public static RecordingClient getRecordingClient(Activity activity, GoogleSignInAccount account) {
        return new RecordingClient(activity, account);
    }
}
