package com.google.android.gms.fitness;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Google Fit's HistoryClient: today's step total as recorded by RecordingClient; an
 * empty set when nothing was recorded today.
 */
public class HistoryClient {
    private final Context context;
    private final GoogleSignInAccount account;

    HistoryClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<DataSet> readDailyTotal(DataType dataType) {
        TaskCompletionSource<DataSet> source = new TaskCompletionSource<>();
        if (account == null) {
            source.setException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            return source.getTask();
        }
        SharedPreferences p = RecordingClient.prefs(context);
        boolean recordedToday = RecordingClient.today().equals(p.getString("day", null));
        // Counts only what RecordingClient saw on this device, not the account's synced history
        // that Google Fit reads, and the data type is ignored.
        source.setResult(DataSet.ofSteps(recordedToday ? (int) (p.getLong("last", 0) - p.getLong("base", 0)) : -1));
        return source.getTask();
    }
}
