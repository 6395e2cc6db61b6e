/*
 * Runs operations on a plugin view either directly on the caller thread or by posting them to the
 * UI thread. Each operation comes in three layers: a plain static method that calls the view, a
 * flagged overload that decides where to run it, and an objectId overload that first looks the
 * view up through the plugin manager. Off the UI thread, the flagged forms wrap the operation in a
 * PluginTask. A synchronous call closes the task's ConditionVariable, posts the task and blocks
 * until the task opens it again. Results and any TalrifenPluginException travel back through the
 * task's fields, and checkError rethrows the exception on the calling thread.
 */
package com.talrifen.plugin;

import android.graphics.Rect;
import android.os.ConditionVariable;

import com.talrifen.util.ImageDescription;
import com.talrifen.util.ThreadUtils;

public class TalrifenPluginUtils {
	
	private static final String LOG_TAG = new String("TalrifenPluginUtils");
	/**
	 * Upper bound in milliseconds for each synchronous wait except callMethod's. If the UI thread
	 * has not finished in time, the caller goes on and sees the task's default result: null,
	 * false, or no error.
	 */
	private static final long defaultTimeout = 1000; // 1 second

	/**
	 * Selects which view call PluginTask.run performs. Each value matches one plain static method
	 * below.
	 */
	public enum TaskType {
		GET_PROPERTY,
		SET_PROPERTY,
		CALL_METHOD,
		HIDE,
		SHOW,
		IS_VISIBLE,
		SET_VISIBLE,
		SET_ENABLE,
		UPDATE_POSITION,
		GET_BITMAP,
	}
	
	/**
	 * Carries one posted operation: its inputs, its result slot and the lock the waiting caller
	 * blocks on. A task is built, posted and read once; it is not reused.
	 */
	protected static class PluginTask implements Runnable {
		private TalrifenPluginView pluginView;
		private TaskType type;
		private String name;
		private String inputString;
		private String outputString;
		/**
		 * Serves as both input and output. SET_VISIBLE reads it, and IS_VISIBLE overwrites it with
		 * the view's state.
		 */
		private boolean visible;
		private boolean enable;
		private Rect rect;
		private ImageDescription image;
		/**
		 * Set on the UI thread when the view call throws, and rethrown on the caller's thread by
		 * checkError.
		 */
		private TalrifenPluginException error;
		
		/**
		 * Stays null for asynchronous posts, so run skips opening it and nothing waits.
		 */
		private ConditionVariable lock; 
		
		public PluginTask(TalrifenPluginView pluginView,	TaskType type) {
			this.pluginView = pluginView;
			this.type = type;
		}
		
		public PluginTask(TalrifenPluginView pluginView, TaskType type,
				String name) {
			this.pluginView = pluginView;
			this.type = type;
			this.name = name;
		}
		
		public PluginTask(TalrifenPluginView pluginView, TaskType type,
				String name, String inputString) {
			this.pluginView = pluginView;
			this.type = type;
			this.name = name;
			this.inputString = inputString;
		}
		
		/**
		 * Shared by setVisible and setEnable. Each caller passes true for the flag that its task
		 * type does not read.
		 */
		public PluginTask(TalrifenPluginView pluginView, TaskType type,
				boolean visible, boolean enable) {
			this.pluginView = pluginView;
			this.type = type;
			this.visible = visible;
			this.enable = enable;
		}
		
		public PluginTask(TalrifenPluginView pluginView, TaskType type,
				Rect rect) {
			this.pluginView = pluginView;
			this.type = type;
			this.rect = rect;
		}

		public String getOutputString() {
			return outputString;
		}
		
		public boolean isVisible() {
			return visible;
		}
		
		public Rect getRect() {
			return rect;
		}
		
		protected ImageDescription getImage() {
			return image;
		}
		
		/**
		 * Called after the wait so that a view failure surfaces as an exception on the caller's
		 * thread, not just as a printed stack trace on the UI thread.
		 */
		private void checkError() throws TalrifenPluginException {
			if (error != null) {
				throw error;
			}
		}
		
		/**
		 * Must run before the task is posted. If run finished first, it would see a null lock and
		 * skip open, and the close here would then leave end waiting on a lock that never reopens.
		 */
		public void begin() {
			if (lock == null) {
				lock = new ConditionVariable();
			}
			
			lock.close();
		}
		
		/**
		 * Waits with no limit until run's finally block opens the lock. It does nothing if begin
		 * was never called.
		 */
		public void end() {
			if (lock != null) {
				lock.block();
			}
		}
		
		/**
		 * block(timeout) returns when the lock opens or the timeout passes, whichever comes first.
		 * After a timeout the task may still run later, so fields read right afterwards can still
		 * hold their defaults.
		 */
		public void end(long timeout) {
			if (lock != null) {
				lock.block(timeout);
			}
		}
		
		@Override
		public void run() {
			try {
				// Results are written to task fields rather than returned, because Runnable.run
				// has no return value. The caller reads them through the getters after end.
				switch (type) {
				case GET_PROPERTY:
					outputString = TalrifenPluginUtils.getProperty(pluginView, name);
					break;
					
				case SET_PROPERTY:
					TalrifenPluginUtils.setProperty(pluginView, name, inputString);
					break;
					
				case CALL_METHOD:
					outputString = TalrifenPluginUtils.callMethod(pluginView, name, inputString);
					break;
					
				case HIDE:
					TalrifenPluginUtils.hideView(pluginView);
					break;
					
				case SHOW:
					TalrifenPluginUtils.showView(pluginView);
					break;
					
				case IS_VISIBLE:
					visible = TalrifenPluginUtils.isVisible(pluginView);
					break;
					
				case SET_VISIBLE:
					TalrifenPluginUtils.setVisible(pluginView, visible);
					break;
					
				case SET_ENABLE:
					TalrifenPluginUtils.setEnable(pluginView, enable);
					break;
					
				case UPDATE_POSITION:
					TalrifenPluginUtils.updatePosition(pluginView);
					break;
					
				case GET_BITMAP:
					image = TalrifenPluginUtils.getBitmap(pluginView);
					break;

				default:
					break;
				}
			} catch (TalrifenPluginException e) {
				error = e;
				e.printStackTrace();
			} finally {
				// Opening in finally releases the waiting caller on success and on failure alike.
				if (lock != null) {
					lock.open();
				}
			}
		}
	}
	
	/**
	 * Protected, so the class is reached through its static methods or a subclass.
	 */
	protected TalrifenPluginUtils() {
		
	}
	
	/**
	 * The plain forms call the view directly on whatever thread invokes them, with no null check.
	 */
	public static void setProperty(TalrifenPluginView pluginView, String name, String jsonString) throws TalrifenPluginException {
		pluginView.setProperty(name, jsonString);
	}
	
	public static String getProperty(TalrifenPluginView pluginView, String name) throws TalrifenPluginException {
		return pluginView.getProperty(name);
	}
	
	public static String callMethod(TalrifenPluginView pluginView, String name, String jsonString) throws TalrifenPluginException {
		return pluginView.callMethod(name, jsonString);
	}
	
	public static void hideView(TalrifenPluginView pluginView) throws TalrifenPluginException {
		pluginView.hide();
	}
	
	public static void showView(TalrifenPluginView pluginView) throws TalrifenPluginException {
		pluginView.show();
	}
	
	public static void setVisible(TalrifenPluginView pluginView, boolean visible) throws TalrifenPluginException {
		pluginView.setVisible(visible);
	}
	
	public static void setEnable(TalrifenPluginView pluginView, boolean enable) throws TalrifenPluginException {
		pluginView.setEnable(enable);
	}
	
	public static boolean isVisible(TalrifenPluginView pluginView) throws TalrifenPluginException {
		return pluginView.isVisible();
	}
	
	public static void updatePosition(TalrifenPluginView pluginView) throws TalrifenPluginException {
		pluginView.updatePosition();
	}
	
	public static ImageDescription getBitmap(TalrifenPluginView pluginView) throws TalrifenPluginException {
		return pluginView.getBitmap();
	}
	
	
	
	/**
	 * Example: a worker thread calls this with uiThread true and async false. A SET_PROPERTY task
	 * is built, begin closes its lock, and the task is posted. The caller then waits up to 1000
	 * ms. If the view throws, run stores the error and opens the lock, and checkError rethrows the
	 * error on the worker.
	 */
	public static void setProperty(TalrifenPluginView pluginView, String name, String jsonString, boolean uiThread, boolean async) throws TalrifenPluginException {
		if (pluginView == null) throw new TalrifenPluginException("Plugin object is null");
		
		// When uiThread is false, the view is called on the current thread whatever async says.
		if (uiThread) {
			if (!ThreadUtils.isUiThread()) {
				PluginTask task = new PluginTask(pluginView, TaskType.SET_PROPERTY, name, jsonString);
				// Posts and returns at once when async is set. No lock is created, so errors from
				// the view are only printed.
				if (async || ThreadUtils.isUiThread()) {
					ThreadUtils.runOnUiThread(task);
				} else {
					try {
						task.begin();
						ThreadUtils.runOnUiThread(task);
					} finally {
						// In finally, so the caller still waits for the task even if posting
						// throws; the exception then propagates after the wait.
						task.end(defaultTimeout);
					}
					task.checkError();
				}
			} else {
				// The caller is already on the UI thread, so it calls the view directly. Posting a
				// task and waiting here would hold the very thread the task needs.
				setProperty(pluginView, name, jsonString);
			}
		} else {
			setProperty(pluginView, name, jsonString);
		}
	}
	
	/**
	 * Defaults to a synchronous call.
	 */
	public static void setProperty(TalrifenPluginView pluginView, String name, String jsonString, boolean uiThread) throws TalrifenPluginException {
		setProperty(pluginView, name, jsonString, uiThread, false);
	}
	
	/**
	 * Has no async option. Off the UI thread it always waits up to defaultTimeout and returns null
	 * if the read timed out; an error thrown by the read is rethrown.
	 */
	public static String getProperty(TalrifenPluginView pluginView, String name, boolean uiThread) throws TalrifenPluginException {
		if (pluginView == null) throw new TalrifenPluginException("Plugin object is null");
		
		if (uiThread) {
			if (!ThreadUtils.isUiThread()) {
				PluginTask task = new PluginTask(pluginView, TaskType.GET_PROPERTY, name);
				if (ThreadUtils.isUiThread()) {
					ThreadUtils.runOnUiThread(task);
				} else {
					try {
						task.begin();
						ThreadUtils.runOnUiThread(task);
					} finally {
						task.end(defaultTimeout);
					}
					task.checkError();
				}
				// Read after the bounded wait, so this is null when the UI thread had not finished
				// in time.
				return task.getOutputString();
			} else {
				return getProperty(pluginView, name);
			}
		} else {
			return getProperty(pluginView, name);
		}
	}
	
	/**
	 * Same dispatch as setProperty, with two differences: an asynchronous post returns null, since
	 * no output exists yet, and the synchronous path waits without any timeout.
	 */
	public static String callMethod(TalrifenPluginView pluginView, String name, String jsonString, boolean uiThread, boolean async) throws TalrifenPluginException {
		if (pluginView == null) throw new TalrifenPluginException("Plugin object is null");
		
		if (uiThread) {
			if (!ThreadUtils.isUiThread()) {
				PluginTask task = new PluginTask(pluginView, TaskType.CALL_METHOD, name, jsonString);
				if (async || ThreadUtils.isUiThread()) {
					ThreadUtils.runOnUiThread(task);
					return null;
				} else {
					try {
						task.begin();
						ThreadUtils.runOnUiThread(task);				
					} finally {
						// Unlike the other operations, this wait uses end() with no limit, so the
						// caller blocks until the UI thread has run the method.
						task.end();
					}
					task.checkError();
					return task.getOutputString();
				}
			} else {
				return callMethod(pluginView, name, jsonString);
			}
		} else {
			return callMethod(pluginView, name, jsonString);
		}
	}
	
	public static String callMethod(TalrifenPluginView pluginView, String name, String jsonString, boolean uiThread) throws TalrifenPluginException {
		return callMethod(pluginView, name, jsonString, uiThread, false);
	}
	
	/**
	 * Follows the same pattern as the flagged setProperty: direct call when uiThread is false or
	 * the caller is already on the UI thread, otherwise a posted HIDE task with an optional
	 * bounded wait.
	 */
	public static void hideView(TalrifenPluginView pluginView, boolean uiThread, boolean async) throws TalrifenPluginException {
		if (pluginView == null) throw new TalrifenPluginException("Plugin object is null");
		
		if (uiThread) {
			if (!ThreadUtils.isUiThread()) {
				PluginTask task = new PluginTask(pluginView, TaskType.HIDE);
				if (async || ThreadUtils.isUiThread()) {
					ThreadUtils.runOnUiThread(task);
				} else {
					try {
						task.begin();
						ThreadUtils.runOnUiThread(task);
					} finally {
						task.end(defaultTimeout);
					}
					task.checkError();
				}
			} else {
				hideView(pluginView);
			}
		} else {
			hideView(pluginView);
		}
	}
	
	public static void hideView(TalrifenPluginView pluginView, boolean uiThread) throws TalrifenPluginException {
		hideView(pluginView, uiThread, false);
	}
	
	/**
	 * Mirror of hideView with a SHOW task; waits and errors are handled the same way.
	 */
	public static void showView(TalrifenPluginView pluginView, boolean uiThread, boolean async) throws TalrifenPluginException {
		if (pluginView == null) throw new TalrifenPluginException("Plugin object is null");
		
		if (uiThread) {
			if (!ThreadUtils.isUiThread()) {
				PluginTask task = new PluginTask(pluginView, TaskType.SHOW);
				if (async || ThreadUtils.isUiThread()) {
					ThreadUtils.runOnUiThread(task);
				} else {
					try {
						task.begin();
						ThreadUtils.runOnUiThread(task);
					} finally {
						task.end(defaultTimeout);
					}
					task.checkError();
				}
			} else {
				showView(pluginView);
			}
		} else {
			showView(pluginView);
		}
	}
	
	public static void showView(TalrifenPluginView pluginView, boolean uiThread) throws TalrifenPluginException {
		showView(pluginView, uiThread, false);
	}
	
	public static void setVisible(TalrifenPluginView pluginView, boolean visible, boolean uiThread, boolean async) throws TalrifenPluginException {
		if (pluginView == null) throw new TalrifenPluginException("Plugin object is null");
		
		if (uiThread) {
			if (!ThreadUtils.isUiThread()) {
				// The true passed here fills the enable slot, which SET_VISIBLE never reads.
				PluginTask task = new PluginTask(pluginView, TaskType.SET_VISIBLE, visible, true);
				if (async || ThreadUtils.isUiThread()) {
					ThreadUtils.runOnUiThread(task);
				} else {
					try {
						task.begin();
						ThreadUtils.runOnUiThread(task);
					} finally {
						task.end(defaultTimeout);
					}
					task.checkError();
				}
			} else {
				setVisible(pluginView, visible);
			}
		} else {
			setVisible(pluginView, visible);
		}
	}
	
	public static void setVisible(TalrifenPluginView pluginView, boolean visible, boolean uiThread) throws TalrifenPluginException {
		setVisible(pluginView, visible, uiThread, false);
	}
	
	public static void setEnable(TalrifenPluginView pluginView, boolean enable, boolean uiThread, boolean async) throws TalrifenPluginException {
		if (pluginView == null) throw new TalrifenPluginException("Plugin object is null");
		
		if (uiThread) {
			if (!ThreadUtils.isUiThread()) {
				// The true passed here fills the visible slot, which SET_ENABLE never reads.
				PluginTask task = new PluginTask(pluginView, TaskType.SET_ENABLE, true, enable);
				if (async || ThreadUtils.isUiThread()) {
					ThreadUtils.runOnUiThread(task);
				} else {
					try {
						task.begin();
						ThreadUtils.runOnUiThread(task);
					} finally {
						task.end(defaultTimeout);
					}
					task.checkError();
				}
			} else {
				setEnable(pluginView, enable);
			}
		} else {
			setEnable(pluginView, enable);
		}
	}
	
	public static void setEnable(TalrifenPluginView pluginView, boolean enable, boolean uiThread) throws TalrifenPluginException {
		setEnable(pluginView, enable, uiThread, false);
	}
	
	/**
	 * Because the result comes back in the task's visible field, an asynchronous call cannot wait
	 * for it.
	 */
	public static boolean isVisible(TalrifenPluginView pluginView, boolean uiThread, boolean async) throws TalrifenPluginException {
		if (pluginView == null) throw new TalrifenPluginException("Plugin object is null");
		
		if (uiThread) {
			if (!ThreadUtils.isUiThread()) {
				PluginTask task = new PluginTask(pluginView, TaskType.IS_VISIBLE);
				if (async || ThreadUtils.isUiThread()) {
					ThreadUtils.runOnUiThread(task);
				} else {
					try {
						task.begin();
						ThreadUtils.runOnUiThread(task);
					} finally {
						task.end(defaultTimeout);
					}
					task.checkError();
				}
				// After an async post, or after a timed-out wait, this returns the field as it
				// stands. That is false unless the UI thread has already run the task.
				return task.isVisible();
			} else {
				return isVisible(pluginView);
			}
		} else {
			return isVisible(pluginView);
		}		
	}
	
	public static boolean isVisible(TalrifenPluginView pluginView, boolean uiThread) throws TalrifenPluginException {
		return isVisible(pluginView, uiThread, false);
	}
	
	/**
	 * Same dispatch as hideView with an UPDATE_POSITION task.
	 */
	public static void updatePosition(TalrifenPluginView pluginView, boolean uiThread, boolean async) throws TalrifenPluginException {
		if (pluginView == null) throw new TalrifenPluginException("Plugin object is null");
		
		if (uiThread) {
			if (!ThreadUtils.isUiThread()) {
				PluginTask task = new PluginTask(pluginView, TaskType.UPDATE_POSITION);
				if (async || ThreadUtils.isUiThread()) {
					ThreadUtils.runOnUiThread(task);
				} else {
					try {
						task.begin();
						ThreadUtils.runOnUiThread(task);
					} finally {
						task.end(defaultTimeout);
					}
					task.checkError();
				}
			} else {
				updatePosition(pluginView);
			}
		} else {
			updatePosition(pluginView);
		}
	}
	
	public static void updatePosition(TalrifenPluginView pluginView, boolean uiThread) throws TalrifenPluginException {
		updatePosition(pluginView, uiThread, false);
	}
	
	/**
	 * There is no async flag, since the image is the result. Off the UI thread the caller waits up
	 * to defaultTimeout and gets null if the capture has not finished by then.
	 */
	public static ImageDescription getBitmap(TalrifenPluginView pluginView, boolean uiThread) throws TalrifenPluginException {
		if (pluginView == null) throw new TalrifenPluginException("Plugin object is null");
		
		if (uiThread) {
			if (!ThreadUtils.isUiThread()) {
				PluginTask task = new PluginTask(pluginView, TaskType.GET_BITMAP);
				if (ThreadUtils.isUiThread()) {
					ThreadUtils.runOnUiThread(task);
				} else {
					try {
						task.begin();
						ThreadUtils.runOnUiThread(task);
					} finally {
						task.end(defaultTimeout);
					}
					task.checkError();
				}
				// Holds whatever the UI thread stored, or null if it has not run the task yet.
				return task.getImage();
			} else {
				return getBitmap(pluginView);
			}
		} else {
			return getBitmap(pluginView);
		}
	}

	
	
	

	/*
	 *  with pluginId
	 */
	public static void setProperty(String objectId, String name, String jsonString) throws TalrifenPluginException {
		// Each objectId overload resolves the view through the plugin manager. It throws
		// TalrifenPluginException when nothing is registered under that id, then delegates to the
		// view-based form.
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		setProperty(plugin, name, jsonString);
	}
	
	/**
	 * The lookup happens on the calling thread before any thread switch. Only the view call itself
	 * moves to the UI thread.
	 */
	public static void setProperty(String objectId, String name, String jsonString, boolean uiThread, boolean async) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		setProperty(plugin, name, jsonString, uiThread, async);
	}
	
	public static void setProperty(String objectId, String name, String jsonString, boolean uiThread) throws TalrifenPluginException {
		setProperty(objectId, name, jsonString, uiThread, false);
	}

	/**
	 * This form passes no flags, so the view is called on the current thread.
	 */
	public static String getProperty(String objectId, String name) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		return getProperty(plugin, name);
	}
	
	public static String getProperty(String objectId, String name, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		return getProperty(plugin, name, uiThread);
	}
	
	public static String callMethod(String objectId, String name, String jsonString) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		return callMethod(plugin, name, jsonString);
	}
	
	public static String callMethod(String objectId, String name, String jsonString, boolean uiThread, boolean async) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		return callMethod(plugin, name, jsonString, uiThread, async);
	}
	
	public static String callMethod(String objectId, String name, String jsonString, boolean uiThread) throws TalrifenPluginException {
		return callMethod(objectId, name, jsonString, uiThread, false);
	}
	
	/**
	 * Calls setVisible on the view from the current thread, with no posting.
	 */
	public static void setVisible(String objectId, boolean visible) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		setVisible(plugin, visible);
	}
	
	public static void setVisible(String objectId, boolean visible, boolean uiThread, boolean async) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		setVisible(plugin, visible, uiThread, async);
	}
	
	public static void setVisible(String objectId, boolean visible, boolean uiThread) throws TalrifenPluginException {
		setVisible(objectId, visible, uiThread, false);
	}
	
	/**
	 * Reads visibility on the current thread; there is no task and no wait.
	 */
	public static boolean isVisible(String objectId) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		return isVisible(plugin);
	}
	
	public static boolean isVisible(String objectId, boolean uiThread, boolean async) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		return isVisible(plugin, uiThread, async);
	}
	
	public static boolean isVisible(String objectId, boolean uiThread) throws TalrifenPluginException {
		return isVisible(objectId, uiThread, false);
	}
	
	/**
	 * Updates the position on the current thread, like the other overloads without flags.
	 */
	public static void updatePosition(String objectId) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		updatePosition(plugin);
	}
	
	public static void updatePosition(String objectId, boolean uiThread, boolean async) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		updatePosition(plugin, uiThread, async);
	}
	
	public static void updatePosition(String objectId, boolean uiThread) throws TalrifenPluginException {
		updatePosition(objectId, uiThread, false);
	}
	
	/**
	 * Captures the bitmap on the caller's thread with no wait.
	 */
	public static ImageDescription getBitmap(String objectId) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		return getBitmap(plugin);
	}
	
	public static ImageDescription getBitmap(String objectId, boolean uiThread) throws TalrifenPluginException {
		TalrifenPluginView plugin = TalrifenPluginManager.getInstance().getPluginView(objectId);
		if (plugin == null) throw new TalrifenPluginException("Plugin("+objectId+") not found.");
		
		return getBitmap(plugin, uiThread);
	}

	/**
	 * Called directly with no null check, so a null view raises NullPointerException here rather
	 * than TalrifenPluginException, and no thread switch is made.
	 */
	public static void beginBitmapDrawing(TalrifenPluginView pluginView) throws TalrifenPluginException {
		pluginView.beginBitmapDrawing();
	}

	/**
	 * Like beginBitmapDrawing, this runs on the caller's thread and has no null check.
	 */
	public static void endBitmapDrawing(TalrifenPluginView pluginView) throws TalrifenPluginException {
		pluginView.endBitmapDrawing();
	}
}
