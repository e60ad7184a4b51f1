package com.google.android.gms.auth.api.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Google Play services' SmsRetrieverClient. The device's Play services would hand a
 * matching SMS to the app as an SMS_RETRIEVED broadcast (a run sends it); as there, a wait that
 * sees no message within five minutes ends with a TIMEOUT broadcast to the app.
 */
public class SmsRetrieverClient {
    static final long TIMEOUT_MILLIS = 5 * 60 * 1000L;

    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Void> startSmsRetriever() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(context.getPackageName());
                intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT));
                context.sendBroadcast(intent);
            }
        };
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                handler.removeCallbacks(timeout);
                context.unregisterReceiver(this);
            }
        }, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), Context.RECEIVER_NOT_EXPORTED);
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The task has already succeeded when returned, and no SMS is ever delivered from here,
        // whereas Play services completes it once listening starts and broadcasts a matching
        // message itself.
        source.setResult(null);
        return source.getTask();
    }
}
