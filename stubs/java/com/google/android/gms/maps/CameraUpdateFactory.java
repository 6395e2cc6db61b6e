/*
 * Stand-in for Google Play services maps (a service of the device, absent here): only the members
 * that the program calls. The map draws nothing; it keeps what is added to it in memory and calls
 * the program's listeners. See README, Stand-ins.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
