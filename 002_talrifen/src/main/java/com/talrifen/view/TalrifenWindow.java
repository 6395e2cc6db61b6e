package com.talrifen.view;

import android.graphics.Rect;
import android.view.MotionEvent;

/** A window of the native engine: the main TalrifenView or a plugin view placed in it. */
public interface TalrifenWindow {
	long getHandle();

	void setup(long handle, long parentHandle);

	void resize(Rect rect) throws TalrifenWindowException;

	void imeAction(int mode, int keycode, long value);

	void clipboardAction(int value, long buffer);

	boolean isFocused();

	void setFocus(boolean focus, MotionEvent motion);

	void childToParentNotify(boolean toFocused, MotionEvent motion, long handle);

	void setAccessibilityFocus(boolean focus);

	int getMapViewMode() throws TalrifenWindowException;

	int getMapZoomLevel() throws TalrifenWindowException;

	boolean isMapShowZoom() throws TalrifenWindowException;

	boolean isMapShowNavigator() throws TalrifenWindowException;

	boolean isMapShowCompass() throws TalrifenWindowException;

	void setCenterLocation(int latitude, int longitude) throws TalrifenWindowException;

	int[] getCenterLocation() throws TalrifenWindowException;
}
