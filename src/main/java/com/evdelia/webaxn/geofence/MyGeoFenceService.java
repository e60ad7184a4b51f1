package com.evdelia.webaxn.geofence;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.evdelia.webaxn.transport.RequestDispatcher;
import com.evdelia.webaxn.ui.WebAxnActivity;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.widgeconsumer.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Service that keeps the nearest stored fences registered with the geofencing client and
 * re-selects them as the device moves. It is also the result callback for removeGeofences(List).
 */
public class MyGeoFenceService extends Service implements
      OnCompleteListener<Void> 
{
    private static final String TAG = "MyGeoFenceService";

    /**
     * The identifier for the notification displayed for the foreground service.
     */
    private static final int NOTIFICATION_ID = 12345678;
    /**
     * Used to check whether the bound activity has really gone away and not unbound as part of an
     * orientation change. We create a foreground service notification only if the former takes
     * place.
     */
    private boolean configChanging = false;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    public GeofencingClient geofencingClient;
    public Context appContext;
    private ArrayList<Geofence> geofences;
    private Location lastLocation;
    private Location currentLocation;
    private LocationRequest locationRequest;
    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;
    private static String channelId;
    private final boolean started=false;

    public MyGeoFenceService() {
    }

    public class LocalBinder extends Binder {

        MyGeoFenceService getService() {
            return MyGeoFenceService.this;
        }
    }

    /**
     * The running flag is persisted so other components can read it without binding.
     */
    static void setRunning(Context context,boolean started)
    {

        AppSettings.getInstance(context).setGeofenceEnabled(started);
    }

    private void onLocationChanged(Location location)
    {
        currentLocation = location;
        Log.i(TAG, "New location: " + location);
        // Re-selection happens only when the store holds more than 50 fences and isBetterLocation
        // accepts the fix. lastLocation advances only then, so it marks where the current set was
        // chosen. fetchFences(false) reuses stored data without network access.
        if (50 < GeofenceStore.getInstance(appContext).getFenceCount() && isBetterLocation(location,lastLocation))
        {
            lastLocation = location;
            fetchFences(false);
        }
        // Re-posting under the same id refreshes the ongoing notification in place, including its
        // setWhen time.
        if(isRunningForeground(this))
        {
           notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
        Log.i(TAG, "New location: " + location);
    }

    private final IBinder binder = new LocalBinder();

    private void setActive(boolean active)
    {
        AppSettings.getInstance(this).setGeofenceActive(active);
    }

    static boolean isTracking(Context context)
    {
        return AppSettings.getInstance(context).isGeofenceEnabled();
    }

    static String getServiceMessage(Context context)
    {
        String geoFenceServiceText=AppSettings.getInstance(context).getProperty("msg.geofence_service");
        geoFenceServiceText = TextUtils.isEmpty(geoFenceServiceText)? context.getResources().getString(R.string.geofence_service) : geoFenceServiceText;
        return geoFenceServiceText;
    }

    /**
     * fetch=true downloads fences from the server before re-registering; false only reloads the
     * store. The thread-pool executor keeps this off the serial AsyncTask queue.
     */
    private void fetchFences(boolean fetch)
    {
        new FenceFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Boolean[]{fetch});
    }

    /**
     * Returns true if this is a foreground service.
     *
     * @param context The {@link Context}.
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyGeoFenceService.class.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the geofences field, which must be non-empty because GeofencingRequest.Builder.build()
     * throws without geofences. fetchAndRegister checks the size first.
     */
    private GeofencingRequest buildRequest()
    {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofences);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Returns true if this service is running.
     *
     * @param context The {@link Context}.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyGeoFenceService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean isActive()
    {
        return AppSettings.getInstance(this).isGeofenceActive();
    }

    /**
     * Returns the {@link NotificationCompat} used as part of the foreground service.
     */
    private Notification buildNotification() {
        // Intent that removes the service when started from the notification.
        final Intent cancelIntent = new Intent(this, MyGeoFenceService.class);
        final String serviceMessage=getServiceMessage(this);
        String launchTitle = AppSettings.getInstance(appContext).getProperty("msg.geofence_launch_app");
        launchTitle = TextUtils.isEmpty(launchTitle)? getResources().getString(R.string.launch_app) : launchTitle;
        String removeTitle = AppSettings.getInstance(appContext).getProperty("msg.geofence_remove_service");
        removeTitle = TextUtils.isEmpty(removeTitle)? getResources().getString(R.string.remove_service) : removeTitle;
        // This extra makes onStartCommand stop tracking instead of fetching. The key must match
        // the one read there.
        cancelIntent.putExtra("com.evdelia.webaxn.geofence.started_from_notification", true);
        final PendingIntent cancelPendingIntent =
                PendingIntent.getService(this, 0, cancelIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		 // Intent to launch the main activity

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(this,WebAxnActivity.class);
        // This local PendingIntent launches the activity. The field of the same name holds the
        // geofence broadcast intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // NotificationCompatBuilder is a very convenient way to build backward-compatible
        // notifications. Just throw in some data.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .addAction(0, launchTitle, pendingIntent)
                .addAction(0, removeTitle, cancelPendingIntent)
                .setContentText(serviceMessage)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
		 		.setSmallIcon(R.drawable.geofence_not)
		  		.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(),R.drawable.webaxn))
                .setTicker(serviceMessage)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
		  		.setWhen(System.currentTimeMillis())
                ;
        // Set the Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId); // Channel ID
        }


        return builder.build();
    }

    private void fetchLastLocation()
    {
        try {
			// The last location may be null. lastLocation then stays null until a fix arrives, and
			// isBetterLocation accepts the first fix.
			locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
				@Override
				public void onComplete(Task<Location> task) {
					if (task.isSuccessful() && task.getResult() != null) {
						lastLocation = task.getResult();
					}
				}
			});
        } catch (SecurityException e) {
        }
    }

    private void configureLocationRequest()
    {
        locationRequest = new LocationRequest();
		long updateInterval = GeofenceStore.getInstance(appContext).getUpdateInterval();
        locationRequest.setInterval(updateInterval);
        // The fastest interval is half the update interval, e.g. 60000 ms gives 30000 ms. Accuracy
        // codes 0–3 map to priorities; any other value keeps LocationRequest's default priority.
        locationRequest.setFastestInterval(updateInterval / 2);
        switch(GeofenceStore.getInstance(appContext).getLocationAccuracy())
        {
            case 0: locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); break;
            case 1: locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY); break;
            case 2: locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER); break;
            case 3: locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER); break;
            default: break;
        }
    }

    /**
     * Add and remove must use an equal PendingIntent, because removeGeofences(PendingIntent)
     * removes only fences registered with it. Hence the cache and the fixed request code 0.
     */
    public PendingIntent getGeofencePendingIntent()
    {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(this, AddLocationService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // calling addGeofences() and removeGeofences().
        pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful())
        {
            // Each successful result flips the stored active flag.
            setActive(!isActive());
            String message = isActive() ?
                    getResources().getString(R.string.geofence_added):
                    getResources().getString(R.string.geofence_removed);
        } else
        {
            String errorMessage = task.getException().getMessage();
        }
    }


    public void removeGeofences(List<String> requestIds) {
        try {
            // Removes the geofences with the given request ids.
            geofencingClient.removeGeofences(requestIds).addOnCompleteListener(this);
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
        }
    }

    /*
     *
     * Determines whether one Location reading is better than the current Location fix.
     *
     * @param  location            The new Location that you want to evaluate
     *
     * @param  currentBestLocation The current Location fix, to which you want to compare the new
     *                             one
     *
     * @return if first is provided better location, true otherwise false
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {

        // Returns true with no previous fix, with a fix more than 2 minutes newer, or with one
        // more than 2000 m away. Example: 90 s later and 2500 m away gives true; 90 s later and
        // 500 m away gives false.
        long TWO_MINUTES = 1000 * 60 * 2;
        // A new location is always better than no location
        if (currentBestLocation == null) {
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
        }

        // Check whether the new location is far away from the current one
        float distance = location.distanceTo(currentBestLocation);
        boolean isFarAway = distance > 2000;
        if (isFarAway) {
            return true;
        }

        return false;
    }

    public void registerLocationUpdates()
    {
        try {
			// Location callbacks are delivered on the looper of the calling thread.
			locationClient.requestLocationUpdates(
                    locationRequest, locationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
        }

    }

    public void removeLocationUpdates() {
        try {
			locationClient.removeLocationUpdates(locationCallback);
            // The running flag is cleared only when the removal did not throw.
            setRunning(this,false);
        } catch (SecurityException unlikely) {
            setRunning(this,true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Called when a client comes to the foreground
        // and binds with this service. The service should cease to be a foreground service
        // when that happens.
        stopForeground(true);
        configChanging = false;
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configChanging = true;
    }

    @Override
    public void onCreate() {
        // Must be set first, because configureLocationRequest and later store reads go through
        // appContext.
        appContext = this;
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onLocationChanged(locationResult.getLastLocation());
            }
        };

        // The location request is configured here, but updates start only when
        // registerLocationUpdates is called.
        configureLocationRequest();
        fetchLastLocation();

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.schema);
            // channelId is static and is set only on O and later. It is read only under the same
            // version check.
            channelId =  getString(R.string.geofence_channel_id);
            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            // Set the Notification Channel for the Notification Manager.
            notificationManager.createNotificationChannel(mChannel);
        }
        // The list stays empty until the first fetch. pendingIntent is reset so the first
        // getGeofencePendingIntent call creates it.
        geofences = new ArrayList<>();
        pendingIntent = null;

        geofencingClient= LocationServices.getGeofencingClient(this);

        // Set at creation and cleared in onDestroy.
        setRunning(this, true);
    }

    @Override
    public void onDestroy() {
        removeLocationUpdates();
        setRunning(this, false);
    }

    @Override
    public void onRebind(Intent intent) {
        // Called when a client returns to the foreground
        // and binds once again with this service. The service should cease to be a foreground
        // service when that happens.
        stopForeground(true);
        configChanging = false;
        super.onRebind(intent);
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this START_STICKY service.
        boolean startedFromNotification = intent != null ?
                intent.getBooleanExtra("com.evdelia.webaxn.geofence.started_from_notification",
                        false) : false;
        //
        // We got here because the user decided to remove geofences and
        // locationupdate
        if (startedFromNotification) {
            removeLocationUpdates();
            // Removes every fence registered under the receiver intent before the service stops.
            geofencingClient.removeGeofences(getGeofencePendingIntent());
            stopSelf();
            // Tells the system to not try to recreate the service after it has been killed.
            return START_NOT_STICKY;
        }
        // Only an explicit geofence.fetchdata=true triggers a download. A sticky restart only
        // reloads the store and re-registers.
        boolean fetch=intent != null? intent.getBooleanExtra("geofence.fetchdata", false) : false;

        fetchFences(fetch);
        // Tells the system to try to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Called when the last client unbinds from this
        // service. If this method is called due to a configuration change, we
        // do nothing. Otherwise, while tracking, we make this service a foreground service.
        if (!configChanging && isTracking(this)) {
        	startForeground(NOTIFICATION_ID, buildNotification());
        }
        return true; // Ensures onRebind() is called when a client re-binds.
    }

    /**
     * Raw AsyncTask. onPreExecute broadcasts showprogress, and onPostExecute broadcasts
     * hideprogress, or dataerror when no fences were selected.
     */
    class FenceFetchTask extends AsyncTask 
    {
    	@SuppressLint("MissingPermission")
        protected ArrayList<Geofence> fetchAndRegister(Boolean... fetch){
        	 
        	if(fetch[0])
        	{
        		Gson gson= new Gson();
        		
        		try {        			
	        		HttpURLConnection connection = RequestDispatcher.openConnection(GeofenceStore.getInstance(appContext).getFetchUrl(), false);
	        		
		    		connection.setRequestMethod("GET");
		    		
		    		connection.addRequestProperty("User-Agent", "1.0.0.10910/"+AppSettings.getInstance(appContext).getVersionName());
		    		
		    		int response = connection.getResponseCode();
		    		// Only status 200 is read. Any other status, or any exception, skips straight
		    		// to reloading from the store.
		    		if(response == HttpURLConnection.HTTP_OK)
		    		{
                        try {
                            InputStream ins = new BufferedInputStream(connection.getInputStream());
                            String serverData = DrawableUtils.readAll(ins);
                            ins.close();
                            if (!TextUtils.isEmpty(serverData)) {
                                JSONObject obj = new JSONObject(serverData);
                                String jsonobj = obj.toString();
                                GeoFenceDataModel locationData = gson.fromJson(jsonobj, GeoFenceDataModel.class);
                                // Records are saved only when status is 0 and result is present.
                                // Each record is keyed by FENCEID, so a repeated id overwrites the
                                // earlier one. The version comes from the first record only; a
                                // null first entry leaves the version unchanged.
                                if (locationData.getStatus() == 0 && locationData.result != null) {
                                    for (int i = 0; i < locationData.result.size(); i++) {
                                        GeofenceObj loc = locationData.result.get(i);
                                        if (loc != null) {
                                            if (i == 0)
                                                GeofenceStore.getInstance(appContext).setVersion(loc.getVER());
                                            GeofenceStore.getInstance(appContext).saveGeofence(loc.getFENCEID(), loc);
                                        }
                                    }
                                }
                            }
                        }
                        finally {
                            connection.disconnect();
                        }
		    		}        			
        		}
        		catch (Exception e) {
        			e.printStackTrace();
        		}
        	}	
            // reload geofences from the store
            try {
                // On an exception the previous list is kept. lastLocation may still be null here.
                geofences =GeofenceStore.getInstance(appContext).getNearestGeofences(lastLocation);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            // With an empty list nothing is removed or added, so earlier registrations remain.
            if(geofences.size()>0)
            {

                try {
                    // remove already added geofences
                    geofencingClient.removeGeofences(getGeofencePendingIntent()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if(task.isComplete()) {
                                Log.i("Geofence","Location removeGeofences is complete");
                            }
                            if(task.isSuccessful()) {
                                Log.i("Geofence","Location removeGeofences is successfull");
                            }
                            if(task.isCanceled()) {
                                Log.i("Geofence","Location removeGeofences is canceled");
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try {
                    // With INITIAL_TRIGGER_ENTER, fences the device is already inside fire ENTER
                    // as soon as they are added.
                    geofencingClient.addGeofences(buildRequest(),getGeofencePendingIntent()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if(task.isComplete()) {
                                Log.i("Geofence","Location addGeofences is complete");
                            }
                            if(task.isSuccessful()) {
                                Log.i("Geofence","Location addGeofences is successfull");
                            }
                            if(task.isCanceled()) {
                                Log.i("Geofence","Location addGeofences is canceled");
                            }
                        }
                    });
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        	return geofences;
        }
        protected void onPreExecute() 
        {
        	Intent intent = new Intent("com.evdelia.webaxn.geofence.showprogress");
            sendBroadcast(intent);
        }
        
        protected void onCancelled()
        {
         
        }

        protected void onPostExecute(Object result) 
        {
        	broadcastResult((ArrayList<Geofence>)result);
        }

        protected void broadcastResult(ArrayList<Geofence> result)
        {
        	String action = (result.size()==0)?"com.evdelia.webaxn.geofence.dataerror":"com.evdelia.webaxn.geofence.hideprogress";
        	Intent intent = new Intent(action);
            sendBroadcast(intent);
        }
        @SuppressLint("MissingPermission")
        protected ArrayList<Geofence> doInBackground(Object... params)
        {
        	// params is the Boolean[] passed by fetchFences. The cast holds only while
        	// executeOnExecutor is given a Boolean[].
        	return fetchAndRegister((Boolean[])params);
        }

    }
}
