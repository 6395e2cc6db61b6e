/*
 * Stand-in for Google Play services (a service app of the device, absent here): only the members
 * that the program calls. See README, Stand-ins.
 */
package com.google.android.gms.location;

/** The code builds a request and hands it to nothing, so it keeps no interval or priority. */
public class LocationRequest {
	public static final int PRIORITY_LOW_POWER = 104;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
