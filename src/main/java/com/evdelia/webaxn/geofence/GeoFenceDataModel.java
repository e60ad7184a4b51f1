/*
 * Describes the fence list the server sends; Gson fills both fields, and only the private status
 * needs a getter.
 */
package com.evdelia.webaxn.geofence;

import java.util.List;

/**
 * The server's fence list, filled by Gson: {"status":0,"result":[fence, ...]}. Status 0 means the
 * list is valid.
 */
public class GeoFenceDataModel
{
	private int status;
	public List<GeofenceObj> result;

	public int getStatus() {
		return status;
	}
}
