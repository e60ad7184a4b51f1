/*
 * Reads the user's daily step total from Google Fit, writes it into a page target, runs the page's
 * action and can send the stored count to a server on a timer. initialize stores the page objects
 * and params from the query, then startStepTracking asks for Fit permissions or, once granted,
 * either reads the count or subscribes to step recording. After a successful subscription
 * scheduleSync sets an alarm that broadcasts to SyncAlarmReceiver, and refreshStepCount reads
 * again with a sync URL whose request StepSyncTask sends in the background. The authorised,
 * enabled and scheduled flags live in AppSettings, and release keeps this shared instance while
 * tracking is enabled.
 */
package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.evdelia.webaxn.transport.RequestDispatcher;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.net.HttpURLConnection;
import java.util.HashMap;

import unnamed.AppBundle;
import unnamed.ElementGroup;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class StepTracker {
    public static final String TAG = "com.evdelia.webaxn.utils.al";
    private static StepTracker instance = null;
    private Context context;
    private final boolean running = false;
    /**
     * Last count read: -1 before any read and after a failed one, 0 when today's data set is
     * empty.
     */
    private long stepCount = -1;
    private PageLoader handler;
    private HashMap<java.lang.String, java.lang.String> params;
    private WidgetModel element;
    /**
     * Kept as given so scheduleSync can save it and rebuild the same schedule later.
     */
    private java.lang.String query;
    private AppBundle session;
    private FormController state;
    private FrameState parent;

    private StepTracker(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance unchanged.
     */
    public static StepTracker getInstance(Context context) {
        if (instance == null) {
            instance = new StepTracker(context);
        }
        return instance;
    }

    /**
     * When withAction is true, the page action runs after the result is delivered. A non-empty
     * syncUrl is a sync URL, used only on success.
     */
    private void queryStepCount(Context context, final boolean withAction, final String syncUrl) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        // The read runs asynchronously; the page is updated only from the success or failure
        // listener below.
        Fitness.getHistoryClient(context, account).readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA).addOnSuccessListener(new OnSuccessListener<DataSet>() {
            @Override
            public void onSuccess(DataSet dataSet) {
                // Only the first data point's step field is read, and an empty data set counts as
                // zero steps.
                stepCount = dataSet.isEmpty() ? 0: dataSet.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt();
                // Stores the count with the current time in milliseconds; StepSyncTask sends its
                // count and timestamp from AppSettings, not from this field.
                AppSettings.getInstance(StepTracker.this.context).saveStepSnapshot(String.valueOf(stepCount),String.valueOf(System.currentTimeMillis()));
                deliverResult(String.valueOf(stepCount));
                if(withAction) {
                    runAction();
                }
                // The server sync runs only after a successful read, once the page has been
                // updated and the action has run.
                if(!TextUtils.isEmpty(syncUrl)) {
                    syncWithServer(syncUrl);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed read stores and shows -1 and still runs the action when asked, but
                // never syncs.
                stepCount = -1;
                AppSettings.getInstance(StepTracker.this.context).saveStepSnapshot(String.valueOf(stepCount),String.valueOf(System.currentTimeMillis()));
                deliverResult(String.valueOf(stepCount));
                if(withAction) {
                    runAction();
                }
            }
        });
    }

    private void deliverResult(String result) {
        // Nothing is written when no handler or page context is set; the target's markers are
        // stripped so "$steps$" becomes "steps".
        if(handler != null && handler.getPageContext() != null) {
            String target = params.get("target");
            if(!TextUtils.isEmpty(target)) {
                if(target.startsWith("$")) {
                    target = target.substring(1,target.length() > 1 && target.endsWith("$") ? target.length() - 1: target.length());
                }

                DrawableUtils.applyParam(context, handler.getPageContext(), target,  result, handler, false);
            }
        }
    }

    private void syncWithServer(String url) {
        StepSyncTask taskObj = new StepSyncTask();
        try {
            // Before Honeycomb plain execute is used; from Honeycomb on the task goes to the
            // thread pool executor so it does not wait behind other AsyncTasks on the default
            // serial executor.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                taskObj.execute(new String[] { url });
            } else {
                taskObj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ url });
            }
        } catch (IllegalStateException ise) {
            // A task that cannot be started is only logged, and the sync is skipped.
            ise.printStackTrace();
        }
    }

    public void startStepTracking() {

        // Both step data types must be granted; missing either one leads to the permission prompt.
        FitnessOptions readRequest = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .build();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount((Activity)context);

        boolean oAuthPermissionsApproved = GoogleSignIn.hasPermissions(account, readRequest);

        if(!oAuthPermissionsApproved) {
            // 2005 is the request code for the permission result
            GoogleSignIn.requestPermissions((Activity)context,
                    2005, GoogleSignIn.getLastSignedInAccount(context), readRequest);
        } else {
            // Holding permission marks the user as authorised, which refreshStepCount needs. If
            // tracking is already enabled the count is read at once and the action runs; otherwise
            // recording is subscribed first.
            AppSettings.getInstance(context).setStepAuthorized(true);
            if(AppSettings.getInstance(context).isStepTrackingEnabled()) {
                queryStepCount(context, true, null);
            } else {
                subscribeStepCount();
                Toast.makeText(context, "Step tracking started.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs the params action unless the handler handles it locally: any resolved element group is
     * added to the session, the action is loaded with the element's key or else the parent's, and
     * the page is redrawn only when loading returns a positive count.
     */
    private void runAction() {
        if(!TextUtils.isEmpty(params.get("action"))) {
            if(!handler.handleLocalAction(params.get("action"),false, element, parent, session, state)) {
                ElementGroup actionItem = DrawableUtils.resolveElementGroup(params.get("action"), session.getItems());
                if(actionItem != null) {
                    session.addItem(actionItem);
                }
                String parentKey = null;
                if(element != null) {
                    parentKey = element.key;
                } else if(parent != null) {
                    parentKey = parent.key;
                }

                if(handler.loadAction(params.get("action"),false, false, session, false, false,
                        parentKey, state) >0) {
                    handler.dispatch();
                }
            }
        }
    }

    public void subscribeStepCount() {
        // Starts Fit recording of cumulative steps. On success tracking is enabled, sync is
        // scheduled from the current params and the count is read with the action; a failed
        // subscription changes nothing and shows no message.
        Fitness.getRecordingClient((Activity) context, GoogleSignIn.getLastSignedInAccount(context))
                .subscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> result) {
                if (result.isSuccessful()) {
                    AppSettings.getInstance(context).setStepTrackingEnabled(true);
                    Toast.makeText(context, "Step tracking started.", Toast.LENGTH_SHORT)
                            .show();
                    // start syncing
                    scheduleSync(false);
                    queryStepCount(context, true, null);
                }
            }
        });
    }

    public void refreshStepCount(Context context, String syncUrl) {
        // Does nothing unless both the authorised and enabled flags are set; it never runs the
        // page action, and passes syncUrl so a successful read also syncs.
        if(AppSettings.getInstance(context).isStepAuthorized() && AppSettings.getInstance(context).isStepTrackingEnabled())
            queryStepCount(context, false, syncUrl);
    }

    /**
     * Replaces all page state and rebuilds params from this query. startTracking starts tracking,
     * which may prompt for permissions.
     */
    public void initialize(java.lang.String query, PageLoader handler, AppBundle session,
                           FormController state, WidgetModel element, FrameState parent,
                           boolean startTracking) {
        this.query = query;
        this.handler = handler;
        this.session = session;
        this.state = state;
        this.element = element;
        this.parent = parent;
        if(params != null) {
            params.clear();
        }
        params = DrawableUtils.parseParams(query);
        if(startTracking) {
            startStepTracking();
        }
    }

    /**
     * With fromSave false, repeat, timer and url come from the current params; with fromSave true
     * they are rebuilt from the saved params. A missing or unparsable repeat or timer counts as 0.
     */
    public void scheduleSync(boolean fromSave) {
        int repeat = 0;
        String url = null;
        long timer = 0;
        if(!fromSave) {
            try {
                if(!TextUtils.isEmpty(params.get("repeat"))) {
                    repeat = Integer.parseInt(params.get("repeat"));
                }
            } catch(NumberFormatException ne) {
                repeat = 0;
            }

            try {
                if(!TextUtils.isEmpty(params.get("timer"))) {
                    timer = Long.parseLong(params.get("timer"));
                }
            } catch(NumberFormatException ne) {
                timer = 0;
            }

            url = params.get("url");
        } else {
            String encodedParams = AppSettings.getInstance(context).getSavedSyncParams();
            if(TextUtils.isEmpty(encodedParams)) {
                return;
            }
            // The saved value is reduced to its query string before parsing; an empty result at
            // any step means nothing usable was saved, and no alarm is set.
            encodedParams = DrawableUtils.extractQueryString(encodedParams);
            if(TextUtils.isEmpty(encodedParams)) {
                return;
            }
            HashMap<String, String> storedParams = DrawableUtils.parseParams(encodedParams);
            if(storedParams.size() <= 0) {
                return;
            }

            try {
                if(!TextUtils.isEmpty(storedParams.get("repeat"))) {
                    repeat = Integer.parseInt(storedParams.get("repeat"));
                }
            } catch(NumberFormatException ne) {
                repeat = 0;
            }

            try {
                if(!TextUtils.isEmpty(storedParams.get("timer"))) {
                    timer = Long.parseLong(storedParams.get("timer"));
                }
            } catch(NumberFormatException ne) {
                timer = 0;
            }

            url = storedParams.get("url");
        }
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncAlarmReceiver.class);
        intent.putExtra("url", url);
        intent.putExtra("type", 2);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse the same pending broadcast
        // and replace its extras, so only one sync alarm exists at a time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A repeat of 1 fires now and then about every timer milliseconds, so a timer of 3600000
        // gives roughly hourly syncs. Any other repeat sets one alarm timer milliseconds from now,
        // so a timer of 0 fires at once.
        if(repeat == 1) {
            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), timer, pendingIntent);
            AppSettings.getInstance(context).setSyncScheduled(true);
            // Only a schedule built from params saves the encoded query, so fromSave true can
            // rebuild it later; one-shot alarms are never saved.
            if(!fromSave)
                AppSettings.getInstance(context).setSavedSyncParams(DrawableUtils.encodeParams(query));
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timer, pendingIntent);

        }
    }

    public void release() {
        // While tracking is enabled nothing is released, so the shared instance and its page
        // objects remain for later refreshes and for stopTracking.
        if(!AppSettings.getInstance(context).isStepTrackingEnabled()){
            if(params != null) {
                params.clear();
                params = null;
            }
            context = null;
            handler = null;
            element = null;
            parent = null;
            session = null;
            state = null;
            if(instance != null) {
                instance = null;
            }
        }
    }

    public void stopTracking(Context context) {
        // Settings, alarm and intent use the stored context; the argument is used only for the
        // toast.
        if(AppSettings.getInstance(this.context).isStepTrackingEnabled()) {
            AppSettings.getInstance(this.context).setStepTrackingEnabled(false);
            AppSettings.getInstance(this.context).setSyncScheduled(false);
            AlarmManager alarmMgr = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            // This intent has no extras, but pending-intent matching ignores extras, so it finds
            // and cancels the alarm set by scheduleSync.
            Intent intent = new Intent(this.context, SyncAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            alarmMgr.cancel(pendingIntent);
            Toast.makeText(context, "Step tracking stopped.", Toast.LENGTH_SHORT)
                    .show();
        }
        // Runs even when tracking was already off, so the page action always follows a stop
        // request.
        runAction();
    }

    class StepSyncTask extends AsyncTask {

        protected Void sendSyncRequest(String... params) {
            String url = params[0];
            HttpURLConnection conn = null;
            try {
                // Builds url?id=…&stepcount=…&timestamp=… from the stored values. Any error is
                // only logged.
                conn = RequestDispatcher.openConnection(url + "?id=" + AppSettings.getInstance(context).getUniqueId() + "&stepcount=" + AppSettings.getInstance(context).getStepCountValue() + "&timestamp=" + AppSettings.getInstance(context).getTimestamp(), AppSettings.getInstance(context).isProxyEnabled());
                conn.setRequestMethod("GET");
                conn.addRequestProperty("User-Agent", "1.0.0.10910/" + AppSettings.getInstance(context).getVersionName());
                // Reading the response code sends the request and waits for the reply; the body is
                // never read.
                conn.getResponseCode();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because syncWithServer passes a String array as the varargs array.
            return sendSyncRequest((String[]) params);
        }
    }
}
