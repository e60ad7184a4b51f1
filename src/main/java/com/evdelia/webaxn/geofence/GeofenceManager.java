/*
 * Keeps one shared manager that starts, binds and stops MyGeoFenceService for geofence tracking,
 * and runs a page action once the service connects. start and updateStopFences store the page
 * objects (loader, page, form, model, fallback data) and parse a params string into urlParams.
 * start also saves the url, accuracy and interval settings to GeofenceStore. refreshGeofences then
 * checks the location providers and the fine-location permission before startTracking starts and
 * binds the service. Meanwhile a receiver registered in the constructor turns three progress
 * broadcasts into toasts. destroy unbinds, unregisters the receiver and clears the singleton, so
 * the next getInstance builds a fresh manager.
 */
package com.evdelia.webaxn.geofence;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelia.webaxn.ui.WebAxnActivity;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.evdelia.webaxn.utils.FrameState;
import com.evdelia.webaxn.utils.PermissionUtils;
import com.widgeconsumer.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import unnamed.AppBundle;
import unnamed.ElementGroup;
import unnamed.FormController;
import unnamed.PageLoader;
import unnamed.WidgetModel;

/**
 * Controlling class to manage starting and stopping of the service
 */
public class GeofenceManager {
    private static final String TAG = "a";

    private Context context;
    private static GeofenceManager instance;
    /**
     * Percent-decoded value of the "url" param from start; the same value is also saved to
     * GeofenceStore.
     */
    public String fetchUrl;
    private PageLoader actionHandler;
    private AppBundle page;
    private FormController form;
    private WidgetModel model;
    private FrameState fallbackData;
    private String params;
    private AlertDialog errorDialog;
    private final boolean disabled=false;
    /**
     * Parsed params of the latest start or updateStopFences call that had a non-empty params
     * string; its "action" entry is removed when it runs, so it runs at most once.
     */
    private HashMap<String, String> urlParams = null;
    private long lastFetchTime = 0;
    /**
     * Stays 0 until an "accuracy" param parses as an int.
     */
    public int locationAccuracy = 0;
    /**
     * 300000 ms until an "interval" param parses as a long; GeofenceStore's own getter falls back
     * to 8 minutes when nothing was saved.
     */
    public long updateInterval = 1000 * 60 * 5; // 5 minutes
    /**
     * Built in the constructor and left hidden; nothing in this class shows it.
     */
    public AlertDialog progressDialog;
    private MyGeoFenceService service = null;
    /**
     * Set only in onServiceConnected and cleared on disconnect, binding death, null binding or
     * stopService; it decides whether stopService unbinds and whether stop-fence ids reach the
     * service.
     */
    private boolean bound = false;
    /**
     * Each of the three actions looks up an AppSettings property first and falls back to a string
     * resource when the property is empty; any other action returns without a toast.
     */
    public BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String msg = null;
                if(intent.getAction().equals("com.evdelia.webaxn.geofence.showprogress")) {
                    msg = AppSettings.getInstance(GeofenceManager.this.context).getProperty("msg.geofence_updating");
                    if(TextUtils.isEmpty(msg)) {
                        msg = context.getApplicationContext().getResources().getString(R.string.update_geofence);
                    }
                }
                else if(intent.getAction().equals("com.evdelia.webaxn.geofence.hideprogress")) {
                    msg = AppSettings.getInstance(GeofenceManager.this.context).getProperty("msg.geofence_updated");
                    if(TextUtils.isEmpty(msg)) {
                        msg = context.getApplicationContext().getResources().getString(R.string.updated_geofence);
                    }
                }
                else if(intent.getAction().equals("com.evdelia.webaxn.geofence.dataerror")) {
                    msg = AppSettings.getInstance(GeofenceManager.this.context).getProperty("msg.geofence_dataerror");
                    if(TextUtils.isEmpty(msg)) {
                        msg = context.getApplicationContext().getResources().getString(R.string.geofence_dataerror);
                    }
                }
                else return;

                // Any exception from the lookups or the toast is caught and dropped, so a bad
                // broadcast never reaches the caller.
                Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {

            }
        }
    };

    // Constructor to init
    private GeofenceManager(Context context) {
        // The first context given is kept for the manager's whole life. showLocationAlert casts it
        // to WebAxnActivity, and dialogs are built on it, so it must be an activity.
        this.context = context;

        // The dialog is built before the receiver is registered.
        progressDialog = createProgressDialog();

        // listen for show / remove progress dialog
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evdelia.webaxn.geofence.showprogress");
        intentFilter.addAction("com.evdelia.webaxn.geofence.hideprogress");
        intentFilter.addAction("com.evdelia.webaxn.geofence.dataerror");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the registration
        // lasts until destroy.
        context.registerReceiver(progressReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Later calls ignore their context argument until destroy resets instance.
     */
    public static GeofenceManager getInstance(Context context) {
        if (instance == null)
            instance = new GeofenceManager(context);

        return instance;
    }
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            bound = false;
        }

        @Override
        public void onNullBinding(ComponentName name) {
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast requires a binder from MyGeoFenceService running in this process.
            MyGeoFenceService.LocalBinder binder = (MyGeoFenceService.LocalBinder) iBinder;
            service = binder.getService();
            // Runs on every new connection, including a reconnect through bindService.
            service.registerLocationUpdates();
            bound = true;
            if (urlParams != null) {
                String call_action = urlParams.remove("action");

                // The action is taken out of urlParams, so it runs on this connection only. It is
                // offered to handleLocalAction first and only executed here when that returns false.
                if (!TextUtils.isEmpty(call_action) && !actionHandler.handleLocalAction(call_action, false, model, fallbackData, page, form)) {
                    // doesnt execute in actionHandler
                    String pageKey = null;
                    // The page key comes from model when present, otherwise from fallbackData, and
                    // stays null when both are null.
                    if (model != null) {
                        pageKey = model.key;
                    } else if (fallbackData != null) {
                        pageKey = fallbackData.key;
                    }

                    // The resolved group is added to page before loadAction receives that same
                    // page.
                    ElementGroup actionGroup =DrawableUtils.resolveElementGroup(call_action, page.getItems());
                    if (actionGroup != null) {
                        page.addItem(actionGroup);
                    }
                    int progressLevel = actionHandler.loadAction(call_action, false, false, page, false, false, pageKey, form);
                    // The loader's queue is dispatched only when loadAction reports a positive
                    // level.
                    if (progressLevel > 0) {
                        actionHandler.dispatch();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Once service is null, stopService and updateStopFences skip their calls into the
            // service.
            service = null;
            bound = false;
        }
    };


    /**
     * message is an AppSettings property key, not display text. Only "msg.rpLoc" has a resource
     * fallback when the property is empty.
     */
    private void showLocationAlert(Context ctx, String message) {

        final WebAxnActivity activity = (WebAxnActivity) ctx;
        // check if the dialog is already displayed then dont show again
        if(activity.getPageManager().isDialogShown(message,false)) return;

        String msg=AppSettings.getInstance(activity).getProperty(message);
        // Any earlier alert still on screen is dismissed first, so at most one of these alerts
        // shows at a time.
        if(errorDialog!=null && errorDialog.isShowing())
            errorDialog.dismiss();
        // No dialog is built for an activity that is finishing.
        if (!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            String title= AppSettings.getInstance(activity).getProperty("ttl.Alert");
            builder.setTitle(TextUtils.isEmpty(title)?ctx.getResources().getString(R.string.dialog_title):title);
            String messageText = TextUtils.isEmpty(msg) && message.equals("msg.rpLoc") ? ctx.getResources().getString(R.string.message_rploc) : msg;
            builder.setMessage(messageText);

            builder.setCancelable(true);
            String settings=AppSettings.getInstance(activity).getProperty("msg.setting");
            settings=TextUtils.isEmpty(settings)?ctx.getResources().getString(R.string.settings):settings;

            String not_now =AppSettings.getInstance(activity).getProperty("cmd.NN");
            not_now=TextUtils.isEmpty(not_now)?ctx.getResources().getString(R.string.not_now):not_now;
            // The positive button opens this app's details screen in system settings, where the
            // permission can be granted by hand.
            builder.setPositiveButton(settings,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // go to settings
                            Intent appSettings = new Intent();
                            appSettings.setAction(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appSettings.setData(Uri.fromParts("package",
                                    activity.getPackageName(), null));
                            activity.startActivity(appSettings);

                        }
                    });

            // The negative button only closes the dialog.
            builder.setNegativeButton(not_now,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            errorDialog=builder.create();
            // A touch outside does not close it, but the back key still does because the dialog is
            // cancelable.
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
        }

    }

    /**
     * With the permission held, startTracking is true → start the service, false → stop it.
     * Without it, the permission is requested or an alert is shown. After a request, callback is
     * registered, and on grant it always calls startTracking(true), even when this call came from
     * stopTracking.
     */
    private void handlePermission(boolean startTracking, boolean fromButton) {
        if (PermissionUtils.hasPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {

            if (startTracking) {
                startTracking(fromButton);
            } else {
                stopService();
            }
        } else {
            // A permission state of -1 from AppSettings leads straight to a system request with
            // request code 4.
            if (AppSettings.getInstance(context).getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == -1){
                PermissionUtils.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
            } else if (!PermissionUtils.shouldShowRationale(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationAlert(context, "msg.rpLoc");
                return;
            }else {
                PermissionUtils.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);

            }
            actionHandler.getPermissionNotifier().onRequest(callback);
        }
    }
    /**
     * The grant passes true as fromButton, whatever the original call passed; a denial goes to
     * onPermissionDenied, which does nothing.
     */
    private final DrawableUtils.PermissionCallback callback=new DrawableUtils.PermissionCallback() {
        @Override
        public void onResult(boolean status) {
            if(status)
                startTracking(true);
            else onPermissionDenied();
        }
    };
    private void onPermissionDenied(){

    }



    /**
     * Builds the dialog view in code: a dark horizontal row holding a spinning bar and white 20sp
     * text. The text is read once, here, from the "msg.geofence_updating" property or its resource
     * fallback. The result is also assigned to progressDialog, and the dialog is returned hidden.
     */
    public AlertDialog createProgressDialog() {
      LinearLayout ll = new LinearLayout(context);
      ll.setBackgroundColor(Color.DKGRAY);
      ll.setOrientation(LinearLayout.HORIZONTAL);

      // Padding values are raw pixels, not dp.
      ll.setPadding(30, 30, 30, 30);
      ll.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      llParam.gravity = Gravity.CENTER;
      ll.setLayoutParams(llParam);

      ProgressBar progressBar = new ProgressBar(context);
      progressBar.setIndeterminate(true);
      progressBar.setPadding(0, 0, 30, 0);
      // The bar shares the first LayoutParams object with the row; the text gets a new one on the
      // next line.
      progressBar.setLayoutParams(llParam);

      llParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      llParam.gravity = Gravity.CENTER;
      String msg = AppSettings.getInstance(context).getProperty("msg.geofence_updating");
      if(TextUtils.isEmpty(msg)) {
          msg = context.getResources().getString(R.string.update_geofence);
      }
      TextView tvText = new TextView(context);
      tvText.setText(msg);
      tvText.setTextColor(Color.parseColor("#FFFFFF"));
      tvText.setTextSize(20);
      tvText.setLayoutParams(llParam);

      ll.addView(progressBar);
      ll.addView(tvText);
      // The dialog is not cancelable, so only code can close it.
      AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAppTheme);
      builder.setCancelable(false);
      builder.setView(ll);
      progressDialog = builder.create();
      // The window is resized to wrap its content only when the dialog already has a window.
      if (progressDialog.getWindow() != null) {
          WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
          layoutParams.copyFrom(progressDialog.getWindow().getAttributes());
          layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
          layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          progressDialog.getWindow().setAttributes(layoutParams);
      }
      // hide, not dismiss, so the created dialog can be shown later.
      progressDialog.hide();
      return progressDialog;
    }

    /**
     * Start a tracking service
     */
    public void start(String params, PageLoader actionHandler, AppBundle page, FormController form, WidgetModel model, FrameState fallbackData) {

        // These references are kept for the action that serviceConnection runs after binding.
        this.params = params;
        this.actionHandler = actionHandler;
        this.page = page;
        this.form = form;
        this.model = model;
        this.fallbackData = fallbackData;
        // Empty params leave the previous urlParams in place, so an action of theirs that has not
        // run yet still runs on the next connection.
        if (!TextUtils.isEmpty(params)) {
            if (urlParams != null) {
                urlParams.clear();
            }
            // The old map is cleared and then replaced by the newly parsed one.
            urlParams = DrawableUtils.parseParams(params);
            if (urlParams.size() > 0) {
                String url = urlParams.get("url");
                if (!TextUtils.isEmpty(url)) {
                    // Uri.decode turns percent escapes such as "%2F" into "/" before the URL is
                    // stored.
                    fetchUrl = Uri.decode(url);
                    if (!TextUtils.isEmpty(fetchUrl))
                        GeofenceStore.getInstance(context).setFetchUrl(fetchUrl);
                }

                String accuracy = urlParams.get("accuracy");
                if (!TextUtils.isEmpty(accuracy)) {
                    try {
                        // A value that does not parse, for example "abc", throws and is caught, so
                        // both the field and the stored setting keep their previous value.
                        locationAccuracy = Integer.parseInt(accuracy);
                        GeofenceStore.getInstance(context).setLocationAccuracy(locationAccuracy);
                    } catch (Exception ex) {
                    }
                }

                String interval = urlParams.get("interval");
                if (!TextUtils.isEmpty(interval)) {
                    try {
                        // The value is kept and stored exactly as parsed, with no range check.
                        updateInterval = Long.parseLong(interval);
                        GeofenceStore.getInstance(context).setUpdateInterval(updateInterval);
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // Runs even when params is empty, using whatever settings were set before.
        refreshGeofences(true);
    }

    /**
     * Does nothing further when both location providers are off; isLocationEnabled has already
     * shown its dialog in that case.
     */
    public void refreshGeofences(boolean fromButton) {

        if (isLocationEnabled()){
            handlePermission(true, fromButton);
        }
    }


    /**
     * Stops tracking, then wipes the stored fences but keeps the settings. new Handler() binds to
     * the calling thread's looper, so this must run on a looper thread, and the refresh runs there
     * 1000 ms later.
     */
    public void reload() {
        stopTracking();
        GeofenceStore.getInstance(context).clearKeepSettings();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshGeofences(true);
            }
        },1000);
    }

    /**
     * Unlike start, this runs the "action" param at once instead of waiting for a connection. It
     * then either stops tracking completely, when no "stopfenceid" was given, or asks the bound
     * service to drop only the listed fences.
     */
    public void updateStopFences(String params, PageLoader actionHandler, AppBundle page, FormController form, WidgetModel model, FrameState fallbackData) {
        this.params = params;
        this.actionHandler = actionHandler;
        this.page = page;
        this.form = form;
        this.model = model;
        this.fallbackData = fallbackData;
        List<String> stopFenceIds = null;

        if (!TextUtils.isEmpty(params)) {
            if (urlParams != null) {
                urlParams.clear();
            }
            urlParams = DrawableUtils.parseParams(params);
            if (urlParams.size() > 0) {

                String ids = urlParams.get("stopfenceid");
                if (!TextUtils.isEmpty(ids)) {
                    // Ids are split on ";", so "a;b" gives ["a", "b"].
                    stopFenceIds = Arrays.asList(ids.split(";"));
                }
            }

            // The action runs here directly, and is taken out of urlParams so that the next service
            // connection does not run it again.
            String call_action = urlParams.remove("action");
            // this.model and this.fallbackData were just set to the arguments, so both checks see
            // the same objects.
            if (!TextUtils.isEmpty(call_action) && !actionHandler.handleLocalAction(call_action, false, this.model, this.fallbackData, page, form)) {
                // doesnt execute in actionHandler
                String pageKey = null;
                if (model != null) {
                    pageKey = model.key;
                } else if (fallbackData != null) {
                    pageKey = fallbackData.key;
                }

                ElementGroup actionGroup = DrawableUtils.resolveElementGroup(call_action, page.getItems());

                if (actionGroup != null) {
                    page.addItem(actionGroup);
                }
                int progressLevel = actionHandler.loadAction(call_action, false, false, page, false, false, pageKey, form);
                if (progressLevel > 0) {
                    actionHandler.dispatch();
                }
            }
        }

        // Empty params also leave stopFenceIds null, so the whole service is stopped.
        if (stopFenceIds == null)
            stopTracking();
        else {
            // When not bound, the ids are dropped without any call.
            if (bound && service != null) {
                service.removeGeofences(stopFenceIds);
            }
        }

    }


    /**
     * startService keeps the service running after an unbind; bindService then leads to
     * onServiceConnected. The "geofence.fetchdata" extra carries fromButton to the service. Any
     * failure is caught and ignored.
     */
    public void startTracking(boolean fromButton) {
        try {
            Intent intent = new Intent(context, MyGeoFenceService.class);
            intent.putExtra("geofence.fetchdata",fromButton);
            context.startService(intent);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
        }
    }

    /**
     * Binds to the service without starting it and without the fetch flag.
     */
    public void bindService() {
        try {
            Intent intent = new Intent(context, MyGeoFenceService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
        }
    }

   /**
    * Goes through handlePermission, so the service stops only when the permission is held.
    * Otherwise a permission request follows, and granting it starts tracking.
    */
   public void stopTracking() {
        if (isLocationEnabled()){
            handlePermission(false,false);
        }
	  }
    /**
     * The service is stopped first. Only while bound are its location updates and its
     * pending-intent geofences removed and the connection unbound. bound is reset even when one of
     * those calls throws.
     */
    public void stopService(){
        try {
            Intent intent = new Intent(context, MyGeoFenceService.class);
            context.stopService(intent);

            if (bound) {
                try {
                    if (service != null) {
                        service.removeLocationUpdates();
                        service.geofencingClient.removeGeofences(service.getGeofencePendingIntent());
                    }
                    context.unbindService(serviceConnection);
                } catch (Exception ex) {
                }
                bound = false;
            }


        } catch (Exception ex) {
        }
    }
    /**
     * Return whether location is enabled on the phone
     */
    public boolean isLocationEnabled() {
        // Each call checks both the GPS and network providers. When both are off, it shows a new
        // dialog with a location-settings button on every call and returns false.
        boolean locationEnabled = false;

        boolean gps_enabled = false, network_enabled = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // A provider whose check throws counts as disabled.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if(!gps_enabled && !network_enabled){
            String msg = AppSettings.getInstance(context).getProperty("msg.geofence_location_settings_off");
            if(TextUtils.isEmpty(msg)) {
                msg = context.getResources().getString(R.string.location_settings_off);
            }
            // notify user
            new AlertDialog.Builder(context)
                    .setMessage(msg)
                    .setPositiveButton(context.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.cancel), null)
                    .show();
        }
        else {
            locationEnabled = true;
        }

        return locationEnabled;
    }

    /**
     * unregistering the receiver
     */
    public void destroy() {
        try {
            // Throws, and is ignored, when nothing is bound.
            context.unbindService(serviceConnection);
        } catch (Exception ex) {
        }
        try {
            context.unregisterReceiver(progressReceiver);
        } catch (Exception ex) {
        }

        if (urlParams != null) {
            urlParams.clear();
            urlParams = null;
        }

        // Dropping the context and page references keeps this manager from holding the activity
        // after it is destroyed.
        context = null;
        actionHandler = null;
        model = null;
        fallbackData = null;
        page = null;
        form = null;
        if (instance != null)
            instance = null;
    }
}
