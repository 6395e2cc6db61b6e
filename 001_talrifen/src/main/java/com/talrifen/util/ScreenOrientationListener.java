/*
 * Reports changes in the default display's rotation by passing a code string to
 * Native.SendSystemEvent("_setOrientation", ...) together with the handle set by setHandle. A
 * lazily created single instance picks one of two backends when it is built: display-change
 * callbacks, or sensor-driven orientation events. Both backends call updateOrientation, which
 * reads the rotation, maps it to a string and sends only when the string changed. startListener
 * must store a usable context before any callback arrives, because updateOrientation reads its
 * system service from that context.
 */
package com.talrifen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManager.DisplayListener;
import android.os.Build;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.talrifen.Native;

public class ScreenOrientationListener {
	private static ScreenOrientationListener sInstance;
	private ScreenOrientationListenerBackend mBackend;
	private Context mAppContext;
	/**
	 * Starts at "-1", which no rotation maps to, so the first updateOrientation call always sends
	 * an event.
	 */
	private String mOrientation = "-1";
	/**
	 * Sent with every orientation event, and stays 0 until setHandle is called.
	 */
	private long mhandle; 
	
	public static ScreenOrientationListener getInstance() {
		if (sInstance == null) {
			sInstance = new ScreenOrientationListener();
		}
		
		return sInstance;
	}
	
	private ScreenOrientationListener() {
		// JELLY_BEAN_MR1 is API 17, the level that added DisplayManager.DisplayListener; older
		// devices get OrientationEventListener sensor callbacks instead.
		mBackend = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? new ScreenOrientationDisplayListener() : new ScreenOrientationEventListener();
	}
	
	public void setHandle(long handle) {
		this.mhandle = handle;
	}
	
	public void startListener(Context context) {
		// Keeps the context from the first call that supplies one, and later calls' contexts are
		// ignored.
		if (mAppContext == null) {
			mAppContext = context;
		}
		mBackend.startListening();
	}

	public void stopListening(Context context) {
		if (mAppContext == null) {
			mAppContext = context;
		}
		mBackend.stopListening();
	}
	
	private void updateOrientation() {
		String oldOrientation = mOrientation;
		WindowManager wm = (WindowManager)mAppContext.getSystemService(Context.WINDOW_SERVICE);
		// ROTATION_0 maps to "0", ROTATION_90 to "3", ROTATION_180 to "1" and ROTATION_270 to "2",
		// so turning from ROTATION_0 to ROTATION_90 changes the value from "0" to "3".
		switch (wm.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
                mOrientation = "0";
                break;
            case Surface.ROTATION_90:
                mOrientation = "3";
                break;
            case Surface.ROTATION_180:
                mOrientation = "1";
                break;
            case Surface.ROTATION_270:
                mOrientation = "2";
                break;
            default:
                throw new IllegalStateException("Display.getRotation() shouldn't return that value");
		}
		
		// Sensor callbacks also fire for tilts that leave the rotation unchanged, and this
		// comparison keeps them from producing events.
		if (!oldOrientation.equals(mOrientation)) {
			Native.SendSystemEvent("_setOrientation", mOrientation, mhandle);
		}
	}
	
	private interface ScreenOrientationListenerBackend {
		public void startListening();
		public void stopListening();
	}
	
	private class ScreenOrientationEventListener implements ScreenOrientationListenerBackend {
		OrientationEventListener orientationEventListener;
		@Override
		public void startListening() {
			if (orientationEventListener == null) {
				orientationEventListener = new OrientationEventListener(mAppContext, SensorManager.SENSOR_DELAY_NORMAL) {
					@Override
					public void onOrientationChanged(int orientation) {
						updateOrientation();
					}
				};
			}
			
			orientationEventListener.enable();
		}

		@Override
		public void stopListening() {
			// Needs startListening to have run first, because the listener field is only assigned
			// there.
			orientationEventListener.disable();
		}
	}
	
	@SuppressLint("NewApi")
	private class ScreenOrientationDisplayListener implements ScreenOrientationListenerBackend, DisplayListener {
		@Override
		public void startListening() {
			DisplayManager dm = (DisplayManager)mAppContext.getSystemService(Context.DISPLAY_SERVICE);
			// A null handler delivers callbacks on the calling thread's looper, so this must run
			// on a thread that has one.
			dm.registerDisplayListener(this, null);
		}
		
		@Override
		public void stopListening() {
			DisplayManager dm = (DisplayManager)mAppContext.getSystemService(Context.DISPLAY_SERVICE);
			dm.unregisterDisplayListener(this);
		}
		
		@Override
		public void onDisplayAdded(int displayId) {}

		@Override
		public void onDisplayRemoved(int displayId) {}

		@Override
		public void onDisplayChanged(int displayId) {
			updateOrientation();
		}
	}
}
