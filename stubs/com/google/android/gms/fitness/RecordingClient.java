package com.google.android.gms.fitness;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for Google Fit's RecordingClient. A step subscription listens to the device's step
 * counter sensor (Android's SensorManager) and keeps today's count in preferences, where
 * HistoryClient reads it: the counter's rise since the first reading of the day.
 */
public class RecordingClient {
    private static SensorEventListener stepListener;

    private final Context context;
    private final GoogleSignInAccount account;

    RecordingClient(Context context, GoogleSignInAccount account) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.account = account;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gms.fitness", Context.MODE_PRIVATE);
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public Task<Void> subscribe(DataType dataType) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (account == null) {
            source.setException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            return source.getTask();
        }
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // Any data type subscribes to the step counter, and the listener lasts only as long as
        // this process, while Google Fit keeps recording in the background without the app.
        if (stepListener == null && counter != null) {
            stepListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    record((long) event.values[0]);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            sm.registerListener(stepListener, counter, SensorManager.SENSOR_DELAY_NORMAL);
        }
        prefs(context).edit().putBoolean("subscribed", true).commit();
        source.setResult(null);
        return source.getTask();
    }

    private void record(long counterValue) {
        SharedPreferences p = prefs(context);
        long last = p.getLong("last", -1);
        SharedPreferences.Editor ed = p.edit();
        if (!today().equals(p.getString("day", null))) {
            // A new day starts from the last reading before it (or this one, if none).
            ed.putString("day", today()).putLong("base", last >= 0 && last <= counterValue ? last : counterValue);
        } else if (last > counterValue) {
            // The counter restarted (reboot): keep today's steps so far.
            ed.putLong("base", p.getLong("base", 0) - last);
        }
        ed.putLong("last", counterValue).commit();
    }
}
