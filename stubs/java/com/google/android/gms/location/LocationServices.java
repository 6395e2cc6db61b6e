/*
 * Stand-in for Google Play services (a service app of the device, absent here): only the members
 * that the program calls. See README, Stand-ins.
 * The fused location is the newest last-known fix of Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		public Location getLastLocation(GoogleApiClient client) {
			LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
			Location newest = null;
			try {
				for (String provider : lm.getProviders(true)) {
					Location fix = lm.getLastKnownLocation(provider);
					if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
						newest = fix;
					}
				}
			} catch (SecurityException e) {
				return null;
			}
			return newest;
		}
	}
}
