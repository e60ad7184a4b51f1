/*
 * Handles the step-sync alarm by passing it on to StepTracker.
 */
package com.evdelia.webaxn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The step sync alarm set by StepTracker.scheduleSync: type 2 reads today's step count and, when
 * the read succeeds, sends it to the alarm's url.
 */
public class SyncAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing type extra reads as 0, so only alarms tagged 2 do anything and all others are
        // ignored.
        if (intent.getIntExtra("type", 0) == 2) {
            StepTracker.getInstance(context).refreshStepCount(context, intent.getStringExtra("url"));
        }
    }
}
