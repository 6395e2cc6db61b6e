/*
 * Stand-in for Google Play services maps (a service of the device, absent here): only the members
 * that the program calls. The map draws nothing; it keeps what is added to it in memory and calls
 * the program's listeners. See README, Stand-ins.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControls = false;
	private boolean compass = true;
	private boolean rotateGestures = true;
	private boolean scrollGestures = true;

	public boolean isZoomControlsEnabled() {
		return zoomControls;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public boolean isCompassEnabled() {
		return compass;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGestures;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}
}
