/*
 * Keeps one process-wide list of windows addressed by handle, and records which handle holds input
 * focus and which holds accessibility focus, with 0 meaning none. Focus moves through updateFocus:
 * the old holder gets setFocus(false) before the new one gets setFocus(true). getFocusedWindow
 * hands focus to the first listed window when none is held. getInstance returns null until
 * createInstance runs, and each call to createInstance replaces the instance and its list.
 */
package com.talrifen.view;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class TalrifenWindowManager {
	private static String LOG_TAG = new String("TalrifenWindowManager");
	private static TalrifenWindowManager INSTANCE;

	private ArrayList<TalrifenWindow> windowList;
	private long lastFocusedWindowHandle;
	private long lastAccessibilityFocusedHandle;
	
	public static synchronized TalrifenWindowManager createInstance() {
		INSTANCE = new TalrifenWindowManager();
		return INSTANCE;
	}
	
	public static synchronized TalrifenWindowManager getInstance() {
		return INSTANCE;
	}
	
	public TalrifenWindowManager() {
		windowList = new ArrayList<TalrifenWindow>();
		lastFocusedWindowHandle = 0;
		lastAccessibilityFocusedHandle = 0;
	}
	
	public ArrayList<TalrifenWindow> getWindows() {
		return windowList;
	}
	
	public TalrifenWindow getWindow(long handle) {
		Iterator<TalrifenWindow> it = windowList.iterator();
		while(it.hasNext()) {
			TalrifenWindow w = it.next();
			if(w.getHandle() == handle) {
				return w;
			}
		}
		
		return null;
	}
	
	public TalrifenWindow getFocusedWindow() {
		Iterator<TalrifenWindow> it = windowList.iterator();
		while(it.hasNext()) {
			TalrifenWindow w = it.next();
			if(w.getHandle() == lastFocusedWindowHandle) {
				return w;
			}
			else if(lastFocusedWindowHandle == 0){
				updateFocus(w, null);
				return w;
			}
		}
		
		return null;
	}
	
	public void addWindow(TalrifenWindow window) {
		windowList.add(window);
	}
	
	public void removeWindow(long handle) {
		Iterator<TalrifenWindow> it = windowList.iterator();
		while(it.hasNext()) {
			TalrifenWindow w = it.next();
			if(w.getHandle() == handle) {
				// Breaking right after removing keeps the iterator from advancing over a changed
				// list, which would throw ConcurrentModificationException. Only the first match is
				// removed.
				windowList.remove(w);
				break;
			}
		}
	}
	
	/**
	 * Touching the window that already holds focus changes nothing.
	 */
	public void updateFocus(TalrifenWindow touchedWindow, MotionEvent motion) {
		if(lastFocusedWindowHandle == 0) {
			touchedWindow.setFocus(true, motion);
			lastFocusedWindowHandle = touchedWindow.getHandle();
		}
		else if(lastFocusedWindowHandle != touchedWindow.getHandle()) {
			removeFocus(lastFocusedWindowHandle);
			touchedWindow.setFocus(true, motion);
			lastFocusedWindowHandle = touchedWindow.getHandle();
		}
	}
	
	private void removeFocus(long handle) {
		Iterator<TalrifenWindow> it = windowList.iterator();
		while(it.hasNext()) {
			TalrifenWindow w = it.next();
			if(w.getHandle() == handle) {
				w.setFocus(false, null);
				break;
			}
		}
	}

	public void requestAccessibilityFocus(long handle) {
		// Repeated requests are ignored. A handle with no registered window still becomes the
		// recorded holder.
		if(handle == lastAccessibilityFocusedHandle) {
			return;
		}
		
		TalrifenWindow lastFocusedView = getWindow(lastAccessibilityFocusedHandle);
		if(lastFocusedView != null) {
			lastFocusedView.setAccessibilityFocus(false);
		}
		
		TalrifenWindow targetView = getWindow(handle);
		if(targetView != null) {
			targetView.setAccessibilityFocus(true);
		}
		
		lastAccessibilityFocusedHandle = handle;
	}
}
