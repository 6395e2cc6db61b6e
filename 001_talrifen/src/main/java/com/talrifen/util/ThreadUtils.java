/*
 * Routes work to two threads. The UI thread defaults to the main looper's thread and can be
 * replaced with setUiThread. The platform thread must call preparePlatformThread and then
 * loopPlatformThread itself, and every platform method needs platformHandler or platformThread,
 * which stay null until then. The run methods execute inline on the target thread and post to its
 * Handler otherwise. UiTask wraps a delegate's begin, excute and end steps around that hop to the
 * UI thread.
 */
package com.talrifen.util;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
	private static String LOG_TAG = new String("ThreadUtils");
	
	protected ThreadUtils() {
	}
	
	public static interface UiTaskDelegate {
		boolean begin(UiTask ui) throws UiTaskException;
		void excute(UiTask ui) throws UiTaskException;
		boolean end(UiTask ui) throws UiTaskException;
	}

	public static class UiTaskException extends Exception {
		public UiTaskException() {
			super();
		}

		public UiTaskException(String detailMessage) {
			super(detailMessage);
		}

		public UiTaskException(Throwable throwable) {
			super(throwable);
		}

		public UiTaskException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

	public static class UiTask implements Runnable {
	    protected UiTaskDelegate delegate;
	    
	    public UiTaskDelegate getDelegate() {
	        return delegate;
	    }
	    
	    public void setDelegate(UiTaskDelegate delegate) {
	        this.delegate = delegate;
	    }
	    
	    /**
	     * begin decides whether run is scheduled, and end is called from the finally block every
	     * time, even when begin returned false or threw. When called off the UI thread, run is
	     * only posted, so end can finish before delegate.excute runs. A failure inside the try
	     * becomes a UiTaskException, and an exception thrown by end replaces it.
	     */
	    public void excute() throws UiTaskException {
	        try {
	            if (delegate.begin(this)) {
	                ThreadUtils.runOnUiThread(this);
	            }
	        }
	        catch (Exception e) {
	            throw new UiTaskException(e);
	        }
	        finally {
	            delegate.end(this);
	        }
	    }

		@Override
		public void run() {
			// With no delegate the task does nothing; a UiTaskException from excute is logged here
			// and never reaches whoever posted the task.
			if (delegate != null) {
				try {
					delegate.excute(this);
				} catch (UiTaskException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "UiTask excute error", e);
				}
			}
		}
	}
	
	public static Thread uiThread = Looper.getMainLooper().getThread();
	public static Handler uiHandler = new Handler(Looper.getMainLooper());
	
	public static Thread platformThread = null;
	public static Handler platformHandler = null;
	
	public static void setUiThread(Thread newUiThread, Handler newUiHandler) {
		uiThread = newUiThread;
		uiHandler = newUiHandler;
	}
	
	public static Thread getUiThread() {
		return uiThread;
	}
	
	public static boolean isUiThread() {
		return (Thread.currentThread().getId() == getUiThread().getId());
	}
	
	public static void postToUiThread(Runnable runnable) {
		uiHandler.post(runnable);
	}
	
	public static void postToUiThread(Runnable runnable, long delayMillis) {
		uiHandler.postDelayed(runnable, delayMillis);
	}
	
	public static void runOnUiThread(Runnable runnable) {
		if (isUiThread()) {
			runnable.run();
		}
		else {
			postToUiThread(runnable);
		}
	}
	
	public static void preparePlatformThread() {
		Looper looper = Looper.myLooper();
		// Reuses the calling thread's looper if it already has one, so calling this on the main
		// thread binds the platform handler to the main looper.
		if (looper == null) {
			Looper.prepare();
			looper = Looper.myLooper();
		}
		
		platformThread = Thread.currentThread();
		platformHandler = new Handler(looper);
	}
	
	public static Thread getPlatformThread() {
		return platformThread;
	}
	
	public static void loopPlatformThread() {
		platformHandler.getLooper();
		// Runs the calling thread's message loop and blocks until that looper quits, so it must be
		// called on the thread that ran preparePlatformThread.
		Looper.loop();
	}
	
	public static void quitPlatformThread() {
		Looper looper = platformHandler.getLooper();
		// quitSafely, from API 18, still delivers messages that are already due; quit drops every
		// pending message.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			looper.quit();
		}
		else {
			looper.quitSafely();
		}
	}
	
	public static boolean isPlatformThread() {
		return (Thread.currentThread().getId() == getPlatformThread().getId());
	}
	
	public static void postToPlatformThread(Runnable runnable) {
		platformHandler.post(runnable);
	}
	
	public static void postToPlatformThread(Runnable runnable, long delayMillis) {
		platformHandler.postDelayed(runnable, delayMillis);
	}
	
	public static void runOnPlatformThread(Runnable runnable) {
		if (isPlatformThread()) {
			runnable.run();
		}
		else {
			postToPlatformThread(runnable);
		}
	}
	
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
