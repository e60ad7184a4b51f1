/*
 * Receives geofence transition broadcasts and turns each entered or exited fence into a user
 * notification. onReceive stores the context and channel id in fields, reads the GeofencingEvent,
 * and for enter or exit transitions looks each triggering fence up in GeofenceStore, then passes
 * it to showNotification. showNotification picks the title, text and action for the transition and
 * posts a notification whose tap opens WebAxnActivity carrying that action.
 */
package com.evdelia.webaxn.geofence;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.WebAxnActivity;
import com.evdelia.webaxn.utils.AppSettings;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.widgeconsumer.R;

import java.util.List;

public class AddLocationService extends BroadcastReceiver
{
	static private final String TAG="AddLocationService";
	Context context;
	private static String channelId;
	private final boolean enabled=false;
	public static String getErrorMessage(Context context, int errorCode)
	{		
		// Each of the three known status codes gets its own string; any other code falls back to
		// the generic location error string.
		return (errorCode==GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)? context.getResources().getString(R.string.geofence_notavailable) :
			(errorCode==GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)? context.getResources().getString(R.string.err_many_geofences) :
			(errorCode==GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS)? context.getResources().getString(R.string.err_many_pendingintents) :
				context.getResources().getString(R.string.geofence_locerr);
	}
    private void showNotification(GeofenceObj geofence, int transitionType) 
    {
    	// Null when the store holds no fence for the triggering request id; nothing is shown then.
    	if(geofence==null) return;
    	String notificationText="",notificationTitle="",action="";
    	if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) 
    	{
    		// A non-empty title from AppSettings overrides the bundled resource string; the exit
    		// branch follows the same rule.
    		String geofenceTitle= AppSettings.getInstance(context).getProperty("msg.geofence_enter");
    		notificationTitle = TextUtils.isEmpty(geofenceTitle)? context.getResources().getString(R.string.geofence_enter) : geofenceTitle;

            notificationText = geofence.getENTERDESC();
            action = geofence.getENTERACTION();
        } else if(transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) 
        {
			String geofenceTitle= AppSettings.getInstance(context).getProperty("msg.geofence_exit");
			notificationTitle = TextUtils.isEmpty(geofenceTitle)? context.getResources().getString(R.string.geofence_exit) : geofenceTitle;
            notificationText = geofence.getEXITDESC();
            action = geofence.getEXITACTION();
        } 

        // Fences without a description for this transition stay silent, and so does any transition
        // other than enter or exit, because the text stays empty.
        if(TextUtils.isEmpty(notificationText)) return;
 
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification needs an existing channel, so the channel is
        // created here before notify, using the id that onReceive stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.app_name_widgeconsumer);
            NotificationChannel channel = new NotificationChannel(channelId,channelName,NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Create an explicit content Intent that starts the main Activity.
        Intent notificationIntent = new Intent(context, WebAxnActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction("com.geofence.action");
        // Carries the fence's enter or exit action to WebAxnActivity under the fixed action string
        // set above.
        notificationIntent.putExtra("geofence_action",action);
        // Construct a task stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Add the main Activity to the task stack as the parent.
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
           // Get a PendingIntent containing the entire back stack.
        // Each fence has its own request code, so a later fence's action does not overwrite the one
        // an older notification holds.
        PendingIntent notificationPendingIntent =
                stackBuilder.getPendingIntent(geofence.getFENCEID().hashCode(),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);    	
        NotificationCompat.Builder builder= new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.geofence_not)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.webaxn))
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setContentIntent(notificationPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        builder.setAutoCancel(true);
        int messageno = 0;
 		try {
			// The fence id doubles as the notification id, so a later transition of the same fence
			// replaces its earlier notification; a non-numeric id leaves 0, so ids "a1" and "b2"
			// both post as 0 and overwrite each other.
			messageno = Integer.parseInt(geofence.getFENCEID()) ;
		} catch (Exception e) {
		}
        mNotificationManager.notify(messageno,	builder.build());
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// showNotification reads the context and the static channelId from fields, so both must be
		// set here before it runs.
		this.context = context;
		channelId = this.context.getResources().getString(R.string.geofence_channel_id);
			GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		if (geofencingEvent.hasError()) {
			String errorMessage = getErrorMessage(this.context,geofencingEvent.getErrorCode());
			return;
		}

		int transition = geofencingEvent.getGeofenceTransition();

		// Dwell transitions post nothing.
		if(transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT ) {

			List<Geofence> triggering_geofences = geofencingEvent.getTriggeringGeofences();
			for (Geofence geof:triggering_geofences) {
				// Request ids are the FENCEID values set in GeofenceObj.toGeofence, so this finds
				// the stored fence with its descriptions and actions.
				GeofenceObj geofence = GeofenceStore.getInstance(context).getGeofence(geof.getRequestId());
				showNotification(geofence, transition);
			}
		}
	}
}
