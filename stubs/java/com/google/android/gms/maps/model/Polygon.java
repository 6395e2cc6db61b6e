/*
 * Stand-in for Google Play services maps (a service of the device, absent here): only the members
 * that the program calls. The map draws nothing; it keeps what is added to it in memory and calls
 * the program's listeners. See README, Stand-ins.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
	private final List<Object> map;
	final List<LatLng> points;
	private float strokeWidth;
	private int strokeColor;
	private int fillColor;
	private boolean visible = true;

	public Polygon(List<Object> map, PolygonOptions options) {
		this.map = map;
		this.points = new ArrayList<LatLng>(options.points);
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		map.remove(this);
	}
}
