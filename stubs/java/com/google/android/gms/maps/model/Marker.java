/*
 * Stand-in for Google Play services maps (a service of the device, absent here): only the members
 * that the program calls. The map draws nothing; it keeps what is added to it in memory and calls
 * the program's listeners. See README, Stand-ins.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Object> map;
	private final LatLng position;
	final boolean draggable;
	private String snippet;
	private boolean visible = true;
	BitmapDescriptor icon;

	public Marker(List<Object> map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void remove() {
		map.remove(this);
	}
}
