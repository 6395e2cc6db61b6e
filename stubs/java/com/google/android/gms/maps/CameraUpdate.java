/*
 * Stand-in for Google Play services maps (a service of the device, absent here): only the members
 * that the program calls. The map draws nothing; it keeps what is added to it in memory and calls
 * the program's listeners. See README, Stand-ins.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
