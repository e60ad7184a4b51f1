/*
 * Holds one fence as parsed from the server's fetch result: position, radius, per-transition
 * actions and descriptions. toGeofence converts it into a Play services Geofence for registration.
 */
package com.evdelia.webaxn.geofence;

import android.text.TextUtils;

import com.google.android.gms.location.Geofence;

public class GeofenceObj
{
	public long VER;
	private String FENCEID;
	private double LAT;
	private double LON;
	private float RADIUS;
	private String GEOMETRYTYPE;
	private String ENTERACTION;
	private String EXITACTION;
	private String DWELLACTION;
	private int REMOVE;
	private long GEODURATION;
	private String ENTERDESC;
	private String EXITDESC;
	private String DWELLDESC;
	private String CDATE;
	private int ACCURACY;
	public double distance;
	private int loitoringduration;
	private int notifyresponsiveness;
	public long getVER() {
		return VER;
	}
	public String getFENCEID() {
		return FENCEID;
	}
	public double getLAT() {
		return LAT;
	}
	public double getLON() {
		return LON;
	}
	public String getENTERACTION() {
		return ENTERACTION;
	}
	public String getEXITACTION() {
		return EXITACTION;
	}
	public String getENTERDESC() {
		return ENTERDESC;
	}
	public String getEXITDESC() {
		return EXITDESC;
	}
	public Geofence toGeofence()
	{
		Geofence.Builder geofenceBuilder= new Geofence.Builder();
		geofenceBuilder.setRequestId(FENCEID);
		geofenceBuilder.setCircularRegion(LAT, LON, RADIUS);
		int transitionflags = 0;
		// Enter is always monitored; exit is monitored only when an exit action exists, and dwell
		// only when a dwell action exists. For example, an empty EXITACTION with a non-empty
		// DWELLACTION gives ENTER|DWELL.
		transitionflags = !TextUtils.isEmpty(EXITACTION)? transitionflags|Geofence.GEOFENCE_TRANSITION_ENTER|Geofence.GEOFENCE_TRANSITION_EXIT:transitionflags|Geofence.GEOFENCE_TRANSITION_ENTER;
		transitionflags = !TextUtils.isEmpty(DWELLACTION)? transitionflags|Geofence.GEOFENCE_TRANSITION_DWELL:transitionflags;
		geofenceBuilder.setTransitionTypes(transitionflags);		
		// Passed as milliseconds; it matters only when DWELL is among the transition types.
		geofenceBuilder.setLoiteringDelay(loitoringduration);
		geofenceBuilder.setNotificationResponsiveness(30000);
		// Fences stay registered until they are removed, as MyGeoFenceService does before it adds
		// them again.
		geofenceBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);		
		return geofenceBuilder.build();
	}
	
}
