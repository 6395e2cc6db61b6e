/*
 * Embeds a native rendering platform in an Android FrameLayout and serves as its Java-side bridge.
 * Construction loads the native library, passes JNI helpers and the AssetManager to native code,
 * creates the process-wide managers, applies startup settings from the launching Intent, then adds
 * the main TalrifenView with a splash overlay above it before starting native application loading
 * and an optional script. Requests to create, move or remove child platform and plugin views are
 * wrapped in ThreadUtils.UiTask subclasses; the two creation tasks make the caller wait on a
 * ConditionVariable until the UI-thread work finishes or a timeout passes. The remaining public
 * methods are thin wrappers over device information, dialogs, timers, file paths, push-handler
 * lists, orientation and the splash or loading UI, which share the splashView field.
 */
package com.talrifen.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrifen.Native;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.TalrifenUpdateItem;
import com.talrifen.TalrifenUpdateManager;
import com.talrifen.TalrifenUpdateResource;
import com.talrifen.TalrifenUtils;
import com.talrifen.common.AlertManager;
import com.talrifen.common.SystemManager;
import com.talrifen.deviceAPI.Browser;
import com.talrifen.deviceAPI.FileDownload;
import com.talrifen.deviceAPI.FileUpload;
import com.talrifen.notification.TalrifenNotificationException;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.notification.XPushHandler;
import com.talrifen.notification.XPushTopicInfo;
import com.talrifen.permission.TalrifenPermissnionManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.timer.MakeTimer;
import com.talrifen.timer.TimerException;
import com.talrifen.timer.TimerKey;
import com.talrifen.timer.TimerManager;
import com.talrifen.util.ConnectionDetector;
import com.talrifen.util.Constant;
import com.talrifen.util.NetworkUtils;
import com.talrifen.util.TalrifenApplicationScroll;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ScreenOrientationListener;
import com.talrifen.util.ThreadUtils;
import com.talrifen.util.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class TalrifenLayout extends FrameLayout {

    private static final String LOG_TAG = "TalrifenLayout";
    /**
     * Passed to startupPlatform on every construction; nothing in this class assigns it, so it
     * stays false.
     */
    private static boolean mainThread = false;

    
    /**
     * Runs once, when the class is first initialised, so the native methods declared near the end
     * of the class are bound before any constructor calls them; if the library cannot be loaded,
     * class initialisation fails with UnsatisfiedLinkError.
     */
    static
    {      
    	System.loadLibrary("talrifen14");
    }
    
    private TalrifenView mainView;
    /**
     * Owned by this layout and reused across buildWindowBitmapCache calls so a new bitmap is only
     * allocated when none exists or the native window size changes; destroyWindowBitmapCache
     * recycles it and resets it to null.
     */
    private Bitmap windowBitmapCache = null;
    /**
     * Static, so it is shared by every instance; each construction replaces it with an
     * AlertManager bound to the newest context, and alert and confirm fall back to defaults while
     * it is null.
     */
    private static AlertManager am = null;
    /**
     * Keyed by TimerKey built from the timer id as a string plus the window handle, so the same id
     * may exist once per window; the synchronized wrapper and the synchronized timer methods both
     * guard it.
     */
    private Map<TimerKey, Object> timerList = Collections.synchronizedMap(new HashMap<TimerKey, Object>());
    private View splashView;
    /**
     * Filled from the Intent extra "script" in initBootstrapFromIntent and passed to callScript
     * once, after loading has started; null when the extra is absent.
     */
    private String script;
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// The event goes to the children first, so TAB still reaches the focused child before the
    	// result is overridden.
    	boolean value = super.dispatchKeyEvent(event);
    	// While this layout holds focus, TAB is always reported as handled, whatever the children
    	// returned, so it is not passed on as unhandled to the parent or the activity.
    	if(hasFocus() && event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
    		return true;
    	}
    	
    	return value;
    }
    
    
    /**
     * The order of steps matters: native setup must come first, the managers must exist before
     * initNotification reads the resource manager's config, and the Intent settings must be stored
     * before getParameterString and load run. The context must be an Activity, because several
     * steps cast it.
     */
    public TalrifenLayout(Context context) {
        super(context);
        
        // In a layout editor preview no native code or managers are set up, so the view stays an
        // empty FrameLayout.
        if (isInEditMode())
        {
        	return;
        }
        
        initJni(context);
        initSingletonInstance(context);
        initNotification(context);
        initBootstrapFromIntent(context);
        
        mainView = new TalrifenView(context);
        // Index 0 keeps the main view beneath every child added later, including the splash view
        // that showSplash adds on top.
        addView(mainView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showSplash();
        
        // getParameterString is read only after initBootstrapFromIntent has applied the Intent's
        // URLs and file name to the resource manager.
        load(getParameterString());
        
        callScript(script);
    }

    /**
     * Delegates with a default style of 0, so both XML-inflated paths run the same setup.
     */
    public TalrifenLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TalrifenLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        if (isInEditMode())
        {
        	return;
        }
        
        initJni(context);    
        initSingletonInstance(context);
        initNotification(context);

        initBootstrapFromIntent(context);
        
        mainView = new TalrifenView(context);
        // No children exist yet, so appending without an index still puts the main view at index
        // 0, below the splash.
        addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showSplash();
        
        load(getParameterString());
        
        callScript(script);
    }

    /**
     * Passes this class, Activity.class and the context to native code, then the AssetManager, and
     * only then starts the platform; loadApplication, called later from the constructor, relies on
     * this order.
     */
    private void initJni(Context context) {
    	setupJNIHelper(TalrifenLayout.class, Activity.class, context);
        setupAssetManager(getResources().getAssets());

        startupPlatform(mainThread);
    }

    /**
     * Must run on the UI thread, because the current thread and a Handler bound to its Looper are
     * recorded as the UI thread for ThreadUtils and the tasks below.
     */
    private void initSingletonInstance(Context context) {
        // permitAll turns off StrictMode checks for the calling thread, so disk or network work
        // done on the UI thread during startup is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        TalrifenResourceManager.createInstance(context);
        ThreadUtils.setUiThread(Thread.currentThread(), new Handler());
        // The cast requires an Activity context; any other Context throws ClassCastException here.
        TalrifenPluginManager.createInstance((Activity) context, null);
        TalrifenWindowManager.createInstance();
        SystemManager.createInstance(context);
        TimerManager.createInstance();
        TalrifenPermissnionManager.createInstance(context);
        FileDownload.createInstance(context);
        FileUpload.createInstance(context);
        am = new AlertManager(context);
    }

    public void initBootstrapFromIntent(Context context)
    {
    	// Casts the context to Activity like initSingletonInstance; a null Intent skips all
    	// settings and leaves script null.
    	Intent intent = ((Activity)context).getIntent();
        if(intent != null) {
            Log.d(LOG_TAG, "intent: " + intent.toString());
            String startupURL = intent.getStringExtra("StartupURL");
            String projectURL = intent.getStringExtra("ProjectURL");
            String bootstrapURL = intent.getStringExtra("BootstrapURL");
            String startupFilename = intent.getStringExtra("StartupFilename");
            script = intent.getStringExtra("script");
            
            Log.d(LOG_TAG, "startupURL : " + startupURL);
            Log.d(LOG_TAG, "projectURL : " + projectURL);
            Log.d(LOG_TAG, "bootstrapURL : " + bootstrapURL);
            Log.d(LOG_TAG, "startupFilename : " + startupFilename);

            // Each setting is applied only when its extra is present, so a missing extra keeps
            // whatever value the resource manager already holds instead of clearing it.
            if(startupURL != null) {
            	TalrifenResourceManager.getInstance().setStartupURL(startupURL);
            }
            
            if(projectURL != null) {
            	TalrifenResourceManager.getInstance().setProjectURL(projectURL);
            }
            
            if(startupFilename != null) {
            	TalrifenResourceManager.getInstance().setStartupFilename(startupFilename);
            }
            
            if(bootstrapURL != null) {
                TalrifenResourceManager.getInstance().setBootstrapURL(bootstrapURL);
            }
        }
    }

    public void initNotification(Context context) {
        // Notifications start only when the config enables them; a TalrifenNotificationException
        // is logged and swallowed so the constructor keeps going.
        if(TalrifenResourceManager.getInstance().getConfig().enableNotification()) {
            try {
                TalrifenNotificationManager.getInstance(context).startup();
            } catch (TalrifenNotificationException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "notification error.", e);
            }
        }
    }

    public void callScript(String script) {
    	// Null or empty scripts are ignored. Otherwise the text is prefixed with "application."
    	// and wrapped in an immediately invoked function: a script of "start()" is sent as
    	// "(function() { application.start(); })();" under the event name "_callscript".
    	if(script != null && script.length() != 0) {
            Native.SendApplicationEvent("_callscript", "(function() { application." + script + "; })();");
        }
    }

    /**
     * Copies the current pixels of the main window into windowBitmapCache; without a main view or
     * a known native window size it only logs or returns.
     */
    public void buildWindowBitmapCache() {
    	if(mainView == null)
    		return;
    	
    	long windowHandle = mainView.getHandle();
    	Point p = TalrifenElementUtils.getWindowBitmapSize(windowHandle);
    	
    	if(p == null) {
    		Log.e(LOG_TAG, "Unknown window size");
    		return;
    	}
    	
    	// The first call allocates at the native size with 4 bytes per pixel in ARGB_8888; for
    	// example 1080 x 1920 needs 8,294,400 bytes.
    	if(windowBitmapCache == null) {
    		windowBitmapCache = Bitmap.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888);
    	} else {
    		// A bitmap of the same size is reused as it is; only a size change reconfigures or
    		// reallocates it.
    		if(windowBitmapCache.getWidth() != p.x || windowBitmapCache.getHeight() != p.y) {
    			// Bitmap.reconfigure exists from API 19; older versions recycle the old bitmap and
    			// allocate a new one.
    			if(Build.VERSION.SDK_INT >= 19) {
    				windowBitmapCache.reconfigure(p.x, p.y, Bitmap.Config.ARGB_8888);
    			} else {
    				destroyWindowBitmapCache();
    				windowBitmapCache = Bitmap.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888);				
    			}
    		}
    	}
    	
    	// The pixels are written into windowBitmapCache itself; the returned reference is used
    	// only to detect failure, which is logged while the cache keeps its old state.
    	Bitmap cache = TalrifenElementUtils.copyWindowBitmap(windowHandle, windowBitmapCache);
    	if(cache == null) {
    		Log.e(LOG_TAG, "Failed to copy bitmap");
    	}
    }
    
    /**
     * recycle releases the pixel memory immediately; the null reset makes the next build allocate
     * a fresh bitmap and makes getWindowBitmapCache return null until then.
     */
    public void destroyWindowBitmapCache() {
    	if(windowBitmapCache != null) {
    		windowBitmapCache.recycle();
    		windowBitmapCache = null;
    	}
    }
    
    public Bitmap getWindowBitmapCache() {
    	return windowBitmapCache;
    }

    public void load() {
    	// Starts loading with an empty parameter string instead of the one stored in the resource
    	// manager.
    	loadApplication("");
    }
    
    public void load(String parameterString)
    {
    	Log.d(LOG_TAG, "parameterString: " + parameterString);
        loadApplication(parameterString);
    }

    public TalrifenLayout getMainLayout() {
		return this;
	}

    public TalrifenView getMainView() {
		return mainView;
	}

	public void setMainView(TalrifenView mainView) {
		this.mainView = mainView;
	}

	/**
	 * Blocks the calling thread while PlatformViewTask runs on the UI thread and wraps a
	 * UiTaskException in TalrifenWindowException. The returned view is whatever the delegate has
	 * assigned to platformView by the time the task returns.
	 */
	public TalrifenView createPlatformView(long handle, long parentHandle, Rect rect, boolean isMain) throws TalrifenWindowException {
    	
		PlatformViewTask task = new PlatformViewTask(this, handle, parentHandle, rect, isMain);
    	try {
			task.excute();
		} catch (ThreadUtils.UiTaskException e) {
			e.printStackTrace();
			throw new TalrifenWindowException(e);
		}
    	return task.getPlatformView();
    }

	public TalrifenPluginView createPluginView(String pluginName, long elementHandle, long windowHandle, Rect rect, TalrifenView target) throws TalrifenPluginException {
		PluginViewTask task = new PluginViewTask(this, pluginName);

		task.setHandle(elementHandle);
		
		// Falls back to the main view when no window handle is given, no target is given, or the
		// target's handle disagrees with the handle passed; for example windowHandle 5 with a
		// target whose handle is 7 places the plugin under the main view.
		if(windowHandle == 0 || target == null || target.getHandle() != windowHandle) {
			windowHandle = getMainView().getHandle();
			target = getMainView();
		}
		
		// setParent also copies the target's handle into parentHandle, so the plugin is linked to
		// the window it is actually added to.
		task.setParent(target);
		task.setRect(rect);
		try {
			task.excute();
		} catch (ThreadUtils.UiTaskException e) {
			e.printStackTrace();
			throw new TalrifenPluginException(e);
		}
		return task.getPluginView();
	}

	public void destroyView(View view) throws TalrifenPluginException {
		try
		{
			// Only TalrifenView and TalrifenPluginView carry a handle; any other view is removed
			// with handle 0.
			long handle = 0;
			if(view instanceof TalrifenView) {
				handle = ((TalrifenView)view).getHandle();
			} else if(view instanceof TalrifenPluginView) {
				handle = ((TalrifenPluginView)view).getHandle();
			}
			new RemoveViewTask(view, handle).excute();
		} catch (ThreadUtils.UiTaskException e) {
			e.printStackTrace();
			throw new TalrifenPluginException(e);
		}
	}
	
	public void updateChildPosition(View view, Rect rect) throws TalrifenWindowException{
		try
		{
			// Moves and resizes the child on the UI thread; see UpdatePositionTask for how the
			// rectangle maps to layout params.
			new UpdatePositionTask(view, rect).excute();
		} catch (ThreadUtils.UiTaskException e) {
			e.printStackTrace();
			throw new TalrifenWindowException(e);
		}
	}
	
	/**
     * Sets the window SECURE feature.
     *
     * @param view window object containing flag
     * @param value the secure flag
     */
    public void setSecure(View view, boolean value) {
    	// The window flag is set for every view, while the flag on the view's own surface is added
    	// only from API 17 and only for a TalrifenView.
    	setSecure_internal(value);
    	
        // also mark the surface view secure (API 17+)
        if(android.os.Build.VERSION.SDK_INT >= 17) {
        	if(view != null && view instanceof TalrifenView)
        		setSecure_internal((TalrifenView)view, value);
        }
    }
    
    /**
     * Sets the window SECURE feature.
     *
     * @param value the secure flag
     */
    public void setSecure(boolean value) {
    	setSecure_internal(value);
    }
    
    private void setSecure_internal(TalrifenView view, boolean value)
    {           	
        if(android.os.Build.VERSION.SDK_INT >= 17) {
        	// SurfaceView.setSecure needs API 17, hence the repeated version check even though the
        	// public overload already tests it.
        	view.renderer.getSurfaceView().setSecure(value);
        }
    }
    
    private void setSecure_internal(boolean value)
    {           	
        // flag set window flag
        Activity activity = TalrifenActivity.getInstance();
        // Does nothing while no activity instance has been registered, so the secure state cannot
        // be set before that point.
        if(activity == null)
        	return;

        // FLAG_SECURE stops the window content from appearing in screenshots or on non-secure
        // displays; clearing it removes that protection again.
        if (value) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
    
	/**
	 * Creates or prepares a platform view on the UI thread. begin closes the condition, the
	 * delegate opens it in a finally block after its work, and end makes the calling thread wait
	 * up to 3 seconds for that.
	 */
	class PlatformViewTask extends ThreadUtils.UiTask {
		protected TalrifenLayout layout;
		protected Rect rect = new Rect();
		protected long handle = 0;
		protected long parentHandle = 0;
		protected boolean isMain = false;
		protected Context context;
		protected ConditionVariable condition;
		protected TalrifenView platformView;
		
		public PlatformViewTask(TalrifenLayout layout, long handle, long parentHandle, Rect rect, boolean isMain) {
			this.layout = layout;
			this.context = this.layout.getContext();
			this.handle = handle;
			this.parentHandle = parentHandle;
			this.rect = rect;
			this.isMain = isMain;
			
			this.condition = new ConditionVariable();
			
			setDelegate(new ThreadUtils.UiTaskDelegate() {
				
				@Override
				public void excute(ThreadUtils.UiTask task) {
					PlatformViewTask platformTask = (PlatformViewTask)task;
					
					try {
						if(platformTask.isMain()) {
							// The main window reuses the view the constructor already added, so it
							// is only set up and registered, not added again.
							platformView = platformTask.getLayout().getMainView();
						} else {
							platformView = new TalrifenView(context);
						}

						platformView.setup(platformTask.getHandle(), platformTask.getParentHandle());

						Log.d(LOG_TAG, "PlatformViewTask RECT<" + platformTask.getRect().left + "," + platformTask.getRect().top + "," + platformTask.getRect().right + "," + platformTask.getRect().bottom + ">");

						if(platformTask.isMain()) {
							// Only the main window may turn on FLAG_SECURE, and only when native
							// code asks to prevent screenshots.
							if(platformView.nativeIsPreventScreenshot()) {
								setSecure(true);
							}
						} else {
							// Child surfaces are set as media overlays so they draw above the main
							// surface; each starts invisible, and UpdatePositionTask makes it
							// visible when its position is set.
							platformView.renderer.getSurfaceView().setZOrderMediaOverlay(true);
							platformView.setVisibility(View.INVISIBLE);
						}

						// Every created view, main included, is registered with
						// TalrifenWindowManager before its layout is added; RemoveViewTask takes
						// it out again by handle.
						TalrifenWindowManager.getInstance().addWindow(platformView);
						ScreenOrientationListener.getInstance().setHandle(getHandle());

						if (!platformTask.isMain()) {
							LayoutParams params;

							// An empty rectangle gives WRAP_CONTENT; otherwise the exact size is
							// used, and the top-left margins place the view. For example Rect(10,
							// 20, 110, 70) becomes a 100 x 50 view at margins 10 and 20.
							if(platformTask.getRect().isEmpty()) {
								params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							} else {
								params = new LayoutParams(platformTask.getRect().width(), platformTask.getRect().height());
							}

							int mleft = platformTask.rect.left;
							int mtop = platformTask.rect.top;

							params.gravity = Gravity.TOP | Gravity.LEFT;
							params.setMargins(mleft, mtop, 0, 0);

							addView(platformView, params);
						}
					} finally {
						// Opening in finally frees the waiting caller even if setup throws, so it
						// does not sit out the full timeout.
						condition.open();
					}
				}

				@Override
				public boolean end(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
					// Waits at most 3000 ms and reports success either way, so a slow UI thread
					// does not surface as an exception.
					condition.block(3000L);
					return true;
				}

				@Override
				public boolean begin(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
					// Closing before each run makes end wait for this run's open rather than pass
					// through on an earlier state.
					condition.close();
					return true;
				}
			});
		}

		public TalrifenLayout getLayout() {
			return this.layout;
		}

		public Rect getRect() {
			return rect;
		}

		public void setRect(Rect rect) {
			this.rect = rect;
		}

		public long getHandle() {
			return handle;
		}

		public long getParentHandle() {
			return parentHandle;
		}

		public boolean isMain() {
			return isMain;
		}
		
		public void setMain(boolean isMain) {
			this.isMain = isMain;
		}
		
		public TalrifenView getPlatformView() {
			return this.platformView;
		}
	}

	
	/**
	 * Same handshake as PlatformViewTask with a 5 second wait, but creates a plugin view through
	 * TalrifenPluginManager. objectId is only set through setObjectId; createPluginView never
	 * calls it, so it stays null there.
	 */
	class PluginViewTask extends ThreadUtils.UiTask {
		protected TalrifenLayout layout;
		protected String pluginName;
		protected String objectId;
		protected Rect rect = new Rect();
		protected long handle = 0;
		protected long parentHandle = 0;
		protected Context context;
		protected ConditionVariable condition;
		protected TalrifenView parent;
		protected TalrifenPluginView pluginView;

		/**
		 * Construct PluginViewTask
		 *
		 * @param layout owning TalrifenLayout
		 * @param pluginName name of the plugin to create
		 */
		public PluginViewTask(TalrifenLayout layout, String pluginName) {
			this.layout = layout;
			this.context = this.layout.getContext();
			this.pluginName = pluginName;

			this.condition = new ConditionVariable();
			
			setDelegate(new ThreadUtils.UiTaskDelegate() {
				
				@Override
				public void excute(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
					PluginViewTask pluginTask = (PluginViewTask)task;

					try {
						// handle, parentHandle, rect and parent are read from this task's fields,
						// which createPluginView sets before the task runs.
						pluginView = TalrifenPluginManager.getInstance().newPluginView(pluginTask.pluginName, pluginTask.objectId, pluginTask.context);
						pluginView.setHandle(handle, parentHandle);
						pluginView.init();

						Log.d(LOG_TAG, "PluginViewTask RECT<" + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom + ">");

						LayoutParams params;

						// The sizing is the same as for platform windows. No gravity is set here;
						// FrameLayout treats unset gravity as top-start, so the margins still
						// place the view from the top-left.
						if(rect.isEmpty()) {
							params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						} else {
							params = new LayoutParams(rect.width(), rect.height());
						}

						int mleft = rect.left;
						int mtop = rect.top;
						int mright = rect.right;
						int mbottom = rect.bottom;

						params.setMargins(mleft, mtop, 0, 0);

						TalrifenWindowManager.getInstance().addWindow((TalrifenWindow)pluginView);
						// The plugin is added to the parent window's renderer container, not to
						// this layout, so it is placed inside that window's view tree.
						parent.renderer.container.addView((View)pluginView, params);
					} catch (TalrifenPluginException e) {
						e.printStackTrace();
					} finally {
						condition.open();
					}
				}

				@Override
				public boolean end(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
					condition.block(5000L);
					return true;
				}

				@Override
				public boolean begin(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
					condition.close();
					return true;
				}
			});
		}

		public String getObjectId() {
			return objectId;
		}

		public void setObjectId(String objectId) {
			this.objectId = objectId;
		}

		public Rect getRect() {
			return rect;
		}

		public void setRect(Rect rect) {
			this.rect = rect;
		}

		public long getHandle() {
			return handle;
		}

		public void setHandle(long handle) {
			this.handle = handle;
		}

		public long getParentHandle() {
			return parentHandle;
		}

		public void setParentHandle(long parentHandle) {
			this.parentHandle = parentHandle;
		}

		public void setParent(TalrifenView parent) {
			this.parent = parent;

			this.parentHandle = parent.getHandle();
		}

		public String getPluginName() {
			return pluginName;
		}

		public TalrifenPluginView getPluginView() {
			return pluginView;
		}

	}

	/**
	 * Has no ConditionVariable, unlike the creation tasks. Unregisters the handle first, then
	 * detaches the view from its parent, which must be a FrameLayout for the cast, and releases
	 * plugin views last.
	 */
	class RemoveViewTask extends ThreadUtils.UiTask {
		protected View view;
		protected long handle;

		public RemoveViewTask(View view, long handle)
		{
			this.view = view;
			this.handle = handle;

			setDelegate(new ThreadUtils.UiTaskDelegate() {
				
				@Override
				public void excute(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
					TalrifenWindowManager.getInstance().removeWindow(((RemoveViewTask)task).getHandle());
					View view = ((RemoveViewTask)task).getView();
					((FrameLayout)view.getParent()).removeView(view);
					if(view instanceof TalrifenPluginView) {
						((TalrifenPluginView)view).release();
					}
				}

				@Override
				public boolean end(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
					return true;
				}

				@Override
				public boolean begin(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
					return true;
				}
			});
		}

		public View getView() {
			return view;
		}
		
		public long getHandle() {
			return handle;
		}
	}
	
	/**
	 * Gives a child view an exact size and top-left position. There is no WRAP_CONTENT fallback
	 * here, so an empty rectangle yields a zero-sized view.
	 */
	class UpdatePositionTask extends ThreadUtils.UiTask {
		protected Rect rect;
		protected View view;

		public UpdatePositionTask(View view, Rect rect)
		{
			this.view = view;
			this.rect = rect;
			
			setDelegate(new ThreadUtils.UiTaskDelegate() {
				
				@Override
				public void excute(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
					UpdatePositionTask updateTask = (UpdatePositionTask)task;
					LayoutParams params = new LayoutParams(	updateTask.getRect().width(),
																		updateTask.getRect().height());
					int mleft = updateTask.getRect().left;
					int mtop = updateTask.getRect().top;
	
					params.setMargins(mleft, mtop, 0, 0);
	
					//TOP + LEFT + GRAVITY
					params.gravity = Gravity.TOP | Gravity.LEFT;
					
					Log.d(LOG_TAG, "UpdatePositionTask VIEW RECT<" + updateTask.getRect().left + "," + updateTask.getRect().top + "," + updateTask.getRect().right + "," + updateTask.getRect().bottom + ">");
					
					// hide while the layout is updated
					updateTask.getView().setVisibility(View.INVISIBLE);
	
					((FrameLayout)updateTask.getView().getParent()).updateViewLayout(updateTask.getView(), params);
					
					// Being made visible again also reveals child windows that PlatformViewTask
					// created invisible.
					updateTask.getView().setVisibility(View.VISIBLE);
					// bringToFront moves the view to the top of its parent's child order, so the
					// last view moved draws above its siblings.
					updateTask.getView().bringToFront();
					
				}

				@Override
				public boolean end(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
					return true;
				}

				@Override
				public boolean begin(ThreadUtils.UiTask task) throws ThreadUtils.UiTaskException {
					return true;
				}
			});
		}

		public Rect getRect() {
			return rect;
		}
		
		public View getView() {
			return view;
		}
	}
	
	// alert dialog 표시
	public int alert(String title, String msg) {
		// Returns 1 whether or not a dialog could be shown.
		if (am != null) {
			am.alert(title, msg);
		}
		return 1;
	}

	// confirm dialog 생성
	public boolean confirm(String title, String msg, String getReturnDialog) {
		boolean returnValue = false;

		if (am != null) {
			// Without an AlertManager the answer is false.
			returnValue = am.confirm(title, msg, getReturnDialog);
		}

		return returnValue;
	}
	
	// getCountry
	public String getCountry() {
		// Reads the primary locale of the current resource configuration; the next two methods use
		// the same source.
		return getResources().getConfiguration().locale.getCountry();
	}

	// getLanguage
	public String getLanguage() {
		return getResources().getConfiguration().locale.getLanguage();
	}

	// get Locale
	public String getLocale() {
		return getResources().getConfiguration().locale.toString();
	}

	public String getOsVersion() {
		String osversion = SystemManager.getOsVersion();

		Log.i(LOG_TAG, "getOsVersion()" + osversion);

		return osversion;
	}
	
	public String getLibraryVersion() {
		new Version();
		// Returns the fixed string "1.0"; the Version object is created but not read.
		String LibVersion = "1.0";
		return LibVersion;
	}

	public String getDeviceModel() {
		String devicemodel = SystemManager.getDeviceModelName();

		Log.i(LOG_TAG, "getDeviceModel()" + devicemodel);

		return devicemodel;
	}
	
	public String getProductType() {
		String producttype = SystemManager.getProductType();

		Log.i(LOG_TAG, "getProductType()" + producttype);

		return producttype;
	}

	public String getPhoneUniqueID() {
		String phoneuniqueID = SystemManager.getPhoneUniqueID();

		Log.i(LOG_TAG, "getMacAddress()" + phoneuniqueID);

		return phoneuniqueID;
	}

	public String getPhoneNumber() {
		String phonenumber = SystemManager.getPhonenumber();

		Log.i(LOG_TAG, "getPhoneNumber()" + phonenumber);

		return phonenumber;
	}

	// getUserAppPath
	public String getUserAppPath() {
		String userapppath = SystemManager.getUserAppPath();

		Log.i(LOG_TAG, "getUserAppPath()" + userapppath);

		return userapppath;
	}

	// getSDCardPath
	public String getSDCardPath() {
		String sdcarpath = SystemManager.getsdCardPath();

		Log.i(LOG_TAG, "getsdCardPath()" + sdcarpath);

		return sdcarpath;
	}
	
	@SuppressLint("NewApi")
	public boolean getAccessbilityStatus() {	
		
		return SystemManager.getAccessbilityStatus();
	}
	
	public String computername() {
		String computername = SystemManager.getDevicename();

		Log.i(LOG_TAG, "computername()" + computername);

		return computername;
	}

	public String loginuser() {
		String loginuser = SystemManager.getUserName();

		Log.i(LOG_TAG, "loginuser()" + loginuser);

		return loginuser;
	}

	public int getTaskBarSize() {
		int taskbarSize = SystemManager.getTaskBarSize();

		Log.i(LOG_TAG, "getTaskBarSize()" + taskbarSize);

		return taskbarSize;
	}

	// execMobileAPI native java 변환
	public int execMobileAPI(String json) throws JSONException, IOException {

		// Always returns 1 after delegating; JSON or IO failures propagate to the caller as
		// exceptions.
		TalrifenPluginManager.getInstance().execMobileAPI(json);

		return 1;
	}

	public int execBrowser(String url) {
		Log.i(LOG_TAG, "execBrowser() url : " + url);

		Browser browser = new Browser();
		browser.execBrowser(url);

		return 1;
	}

	public int[] getScreenInfo() {

		int[] screeninfo = SystemManager.getScreenInfo();

		return screeninfo;
	}

	public int[] getLayoutInfo() {
		// Current size in pixels; both values are 0 before the first layout pass.
		int[] layoutinfo = { getWidth(), getHeight() };

		return layoutinfo;
	}

	/**
	 * Show a toast message
	 * 
	 * @param message
	 *            Toast Message
	 */
	public void showMessage(final String message) {
		// Uses runOnUiThread, while the loading methods below always post to the UI thread.
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				showMessage_(message);
			}
		});
	}

	private void showMessage_(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}

	/*
	 * get Parameter String
	 */
	public String getParameterString() {
		return TalrifenResourceManager.getInstance().getParameterString();
	}

	/**
	 * Set Loading message
	 * 
	 * @param message
	 *            Loading message
	 */
	public void setLoadingMessage(final String message) {

		// Posted to the UI thread, so the splash text changes after the current UI work finishes.
		ThreadUtils.postToUiThread(

		new Runnable() {
			public void run() {
				showLoadingMessage_(message);
			}
		});
	}

	private void showLoadingMessage_(String loadingMessage) {
		// Has no effect once the splash is closed; both splash classes implement SplashHandler, so
		// the cast holds for any view showSplash creates.
		if (splashView != null) {
			((SplashHandler) splashView).splashMessage(loadingMessage);
		}
	}

	/**
	 * Show Loading Dialog
	 * 
	 * @param message
	 *            Loading progress dialog message
	 */
	public void showLoadingDialog(final String message) {
		ThreadUtils.postToUiThread(new Runnable() {
			public void run() {
				showLoadingDialog_(message);
			}
		});
	}
	
	private void showLoadingDialog_(String message) {
		if (splashView != null) {
			((SplashHandler) splashView).splashMessage(message);
		}
	}
	
	/**
	 * dismiss Loading Dialog
	 * 
	 */
	public void dismissLoadingDialog() {

		// Closing is delayed by 800 ms after posting.
		ThreadUtils.postToUiThread(new Runnable() {
			public void run() {
				dismissLoadingDialog_();
			}
		}, 800);

	}

	private void dismissLoadingDialog_() {
		closeSplash();
	}
	
	/**
     * Insert timer object
     * @param timer_id Timer id
     * @param timer_delay Timer delay
     */
    public synchronized void insertNewTimer(long hwnd, int timer_id, long timer_delay){
    	
    	// The && binds tighter than ||, so a timer is accepted when both id and delay differ from
    	// -1, or when the id is one of -10002 to -10007 whatever the delay. For example id 5 with
    	// delay -1 is ignored, while id -10003 with delay -1 is started.
    	if(timer_id != -1 && timer_delay != -1 || 
    		timer_id == -10002 || 
    		timer_id == -10003 || 
    		timer_id == -10004 || 
    		timer_id == -10005 || 
    		timer_id == -10006 || 
    		timer_id == -10007)
    	{
        	TimerKey tk = new TimerKey(Integer.toString(timer_id), hwnd);
	        // A duplicate key for the same id and window is logged and ignored, so the running
	        // timer is kept.
	        if(timerList.containsKey(tk)) {
	        	Log.e(LOG_TAG, "timerList에 이미 존재함.");
	        } else {
		        MakeTimer timer = new MakeTimer(tk, timer_delay, hwnd);
		        timerList.put(tk, timer);
		        
		        TimerManager tm = TimerManager.getInstance();
				try {
					tm.execute(timer);
				} catch (TimerException e) {
					// If the manager refuses the timer, its entry is removed so a later insert
					// with the same key can try again.
					timerList.remove(tk);
					e.printStackTrace();
				}
	        }
    	}
    }
    
    /**
     * Delete timer object
     * @param timer_id Timer id
     */
    public synchronized void deleteTimer(long hwnd, int timer_id){
        
    	// An empty map returns at once without building a key.
    	if(timerList.isEmpty()){
    		return;
    	}

        // In effect only -1 is rejected here, because each listed id also differs from -1.
        if(timer_id != -1 ||
    		timer_id == -10002 || 
    		timer_id == -10003 || 
    		timer_id == -10004 || 
    		timer_id == -10005 || 
    		timer_id == -10006 || 
    		timer_id == -10007)
    	{
            TimerKey tk = new TimerKey(Integer.toString(timer_id), hwnd);
            if(timerList.get(tk) != null) {
            	MakeTimer timer = (MakeTimer)timerList.get(tk);
            	// The timer is marked not ready and handed back to TimerManager; the entry is
            	// removed only if that succeeds, so after a TimerException a later deleteTimer can
            	// retry.
            	timer.SetReady(false);
            	
		        TimerManager tm = TimerManager.getInstance();
				try {
					tm.execute(timer);
					timerList.remove(tk);
				} catch (TimerException e) {
					e.printStackTrace();
				}
            } else {
            	Log.e(LOG_TAG, "timer not found. (h:" + hwnd + ", id:" + tk.getTimer_id() + ")");
            }
    	}
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean hasVibrator() 
	{
    	Log.d(LOG_TAG, "OS ver : " + getApiLevel());
    	// Vibrator.hasVibrator exists from API 11; older devices are assumed to have a vibrator.
    	if(getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
    		Vibrator vibrator  = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        	return vibrator.hasVibrator();
    	}
    	
    	return true;
	}
    
    /**
     * your phone or not
     * @return yourphone true, not false
     */
    public boolean isPhone() {
    	TalrifenResourceManager rm = TalrifenResourceManager.getInstance() ;
    	
        // Tablets and televisions count as non-phones; a missing resource manager counts as a
        // phone.
        if(rm != null && (rm.isTablet() || rm.isTelevision())) {
        	return false;
        }
        
        return true;
    }
    
    /**
     * finish Activity
     */
    public void activityFinish() {
    	((Activity)getContext()).finish();
    }

    /**
     * get ApiLevel
     * @return ApiLevel
     */
    public int getApiLevel() {
    	 int version = Build.VERSION.SDK_INT;
    	 return version;
    }
    
    public String getProxyForURI(final String spec, final String scheme, final String host, final int port) {
    	return NetworkUtils.getProxyForURI(spec, scheme, host, port);
    }
    
    public String getResource(int id, String type) {
    	// Maps the numeric id and type to an Android resource id through the resource manager,
    	// then loads the string.
    	return getContext().getString(TalrifenResourceManager.getInstance().getResourceID(id, type));
    }
    
    public String getRegisterationId() {
    	return TalrifenNotificationManager.getInstance().getRegistrationId();
    }

    public boolean isInternetConnection()
    {
    	ConnectionDetector detector = new ConnectionDetector(getContext());
    	
    	return detector.isConnectingToInternet();
    }
    
    public String getFilesPath() {
	  return getContext().getFilesDir().getPath();
	}
    
    public String getCachePath() {
	  return getContext().getCacheDir().getPath();
	}
    
    public String getExternalFilesPath() {
    	
    	String state = Environment.getExternalStorageState();
    	// Returns null when external storage is not mounted; the cache variant below does the
    	// same.
    	if(Environment.MEDIA_MOUNTED.equals(state)){
    		return getContext().getExternalFilesDir(null).getPath();
    	}
    	else{
    		return null;
    	}
	}
    
    public String getExternalCachePath() {
    	String state = Environment.getExternalStorageState();
    	if(Environment.MEDIA_MOUNTED.equals(state)){
    		return getContext().getExternalCacheDir().getPath();
    	}
    	else{
    		return null;
    	}
    }
  
    public void setFilePermission(String path){
        TalrifenUtils.changeFilePermission(path);
    }

    public int fileUpDownload(String url, String cookie) {
        Log.i(LOG_TAG, "fileUpDownload() url : " + url);

        // Starts a download with no third argument and always returns 1.
        FileDownload.getInstance().download(url, cookie, null);

        return 1;
    }

    public void findClick(boolean bMulti) {
        Log.i(LOG_TAG, "findClick() bMulti : " + bMulti);

        // request runtime permission for reading external storage
        TalrifenPermissnionManager.getInstance().requestPermisions(
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Request code 1004 means multiple selection and 1005 single selection; the activity's
        // onActivityResult tells them apart by these codes.
        if(bMulti == true) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            ((Activity)getContext()).startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1004);
        }
        else {
            ((Activity)getContext()).startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1005);
        }
    }
    
    public void setViewPort(boolean bUserScalable, double dInitScale, double dMinScale, double dMaxScale) {
    	TalrifenApplicationScroll scroll = TalrifenApplicationScroll.getInstance();
	    // Nothing is stored when no scroll instance exists; setScrollOffset follows the same rule.
	    if(scroll != null){
			scroll.setmUserScalable(bUserScalable);
			scroll.setmInitScale(dInitScale);
			scroll.setmMaxScale(dMaxScale);
			scroll.setmMinScale(dMinScale);
	    }	
    }
    
	public void setScrollOffset(double curZoom, double offsetX, double offsetY) {
		TalrifenApplicationScroll scroll = TalrifenApplicationScroll.getInstance();

		if (scroll != null) {
			scroll.setmCurZoom	  (curZoom);
			scroll.setmRealOffsetX(offsetX);
			scroll.setmRealOffsetY(offsetY);
		}
	}
    
	public String[] getCustomFontPath() {
		
		TalrifenUpdateManager   um = TalrifenUpdateManager.getInstance();
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		List<TalrifenUpdateResource> fontResources;

		// decode bootstrap
        try
        {
        	// Re-reads the bootstrap data; JSON or IO failures are printed and the lookup then
        	// uses whatever the resource manager already holds.
        	rm.fromBootstrap();
        }
        catch (JSONException e1) {
			e1.printStackTrace();
		}
        catch (IOException e2) {
        	e2.printStackTrace();
        }
		
		TalrifenUpdateItem item = TalrifenResourceManager.getInstance().getTypeDefinition().getUpdateItem();
		if(item == null)
			return null;
		
		// Looks up font resources for the current OS and device type.
		fontResources = item.lookup(um.getOsType(), um.getDeviceType(), Constant.FONT);
		
		int fontCount = fontResources.size();
		String[] fontPath = new String[fontCount];
		
		if(fontCount > 0)
		{
			for(int i=0; i<fontResources.size(); i++)
			{
				TalrifenUpdateResource resource;
				resource = fontResources.get(i);
				// Each target path is completed against the app path, so two font resources give
				// two full paths in the same order.
				fontPath[i] = TalrifenUtils.completePath(rm.getAppPath(), resource.getTargetPath());
			}
		}
		
		// Returns null both when there is no update item and when no fonts match, never an empty
		// array.
		return (fontPath.length > 0) ? fontPath : null;
	}
	
	/**
     * setting Orientation
     */
    public void setOrientation(int orientation)	
    {
    	Log.i(LOG_TAG, " setOrientation orientation : " + orientation);

    	Activity activity = TalrifenActivity.getInstance();
    	if(activity == null)
    		return;
    	
    	// 0 is portrait, 1 reverse portrait, 2 reverse landscape, 3 landscape; any other value,
    	// such as -1 or 4, lets the system choose.
    	switch(orientation)
    	{
    		case 0 ://portrait
    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			break;
    		case 1 ://inverse: 180 portrait
    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    			break;
    		case 2 ://inverse: 180 landscape
    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    			break;
    		case 3 ://landscape
    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    			break;
    		default: //auto orientation
    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	}
    }
    
    /**
     * Random UUIDstring
     * @return UUID
     */
    public String randomUUIDString() 
    {
    	 UUID uid;
         // A random version 4 UUID; toString gives the 36-character hyphenated form.
         uid = UUID.randomUUID();
         
    	 return uid.toString();
    }

	/**
     * getXDPI
     * @return XDPI
     */
    public float getXDPI() 
    {
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	
    	// Physical pixels per inch across the screen as reported by DisplayMetrics; getYDPI gives
    	// the vertical value.
    	return metrics.xdpi;
    }
    
    /**
     * getYDPI
     * @return YDPI
     */
    public float getYDPI() 
    {
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	
    	return metrics.ydpi;
    }
    
    /**
     * Web Browser for OpenWebPage
     * @return boolean
     */
    public boolean webBrowserURL(String url) 
    {
    	Log.i(LOG_TAG, " webBrowserURL url : " + url);
    	
    	return true;
    }
	
    /**
     * XPush
     */
	boolean XPushNativeOnConnect = false;
	/**
	 * SetConnectToXPushNative sets XPushNativeOnConnect and SetDisconnectToXPushNative clears it;
	 * nothing in this class changes XPushActivityOnConnect.
	 */
	boolean XPushActivityOnConnect = false;
	
	// XPushNative
	public void SetHandlerToXPushNative(long h) 
	{
		XPushHandler xh = XPushHandler.getInstance();
		
		// The XPushHandler singleton is created on first use here; the other XPush methods call
		// getInstance directly, so this must have run first.
		if(xh == null)
		{
			xh = XPushHandler.createInstance();
		}
		
		xh.setXpushHandler(h);
		
	}
	
	// XPushNative
	public void SetDeleteHandlerToXPushNative(long h) 
	{
		XPushHandler xh = XPushHandler.getInstance();
		ArrayList<XPushTopicInfo> xpushTopicInfoArray;

		xpushTopicInfoArray = xh.getHandlerList();
		int i;
		
		int nCount = xpushTopicInfoArray.size();
		// Removes only the first entry whose handler matches; breaking right after the removal
		// keeps the loop from reading past the shortened list with the old count.
		for(i = 0; i < nCount; i++) {
			XPushTopicInfo xpushTopicInfo = (XPushTopicInfo)xpushTopicInfoArray.get(i);
			if(xpushTopicInfo.getXpushHandler() == h) {
				xpushTopicInfoArray.remove(i);
				break;
			}	
		}
	}
	
	// XPushNative
	public void SetConnectToXPushNative(long h, String userId, String sessionId, String projectId) 
	{
		XPushNativeOnConnect = true;
		
		XPushHandler xh = XPushHandler.getInstance();
		ArrayList<XPushTopicInfo> xpushTopicInfoArray;

		xpushTopicInfoArray = xh.getHandlerList();
		int i;
		
		int nCount = xpushTopicInfoArray.size();
		// Stores the connection identifiers on the first entry that matches; an unknown handle
		// changes nothing.
		for(i = 0; i < nCount; i++) {
			XPushTopicInfo xpushTopicInfo = (XPushTopicInfo)xpushTopicInfoArray.get(i);
			if(xpushTopicInfo.getXpushHandler() == h) {
				xpushTopicInfo.setUserId(userId);
				xpushTopicInfo.setSessionId(sessionId);
				xpushTopicInfo.setProjectId(projectId);
			
				break;
			}	
		}
	}
	
	// XPushNative
	public void SetDisconnectToXPushNative(long h) 
	{
		XPushNativeOnConnect = false;
		
		XPushHandler xh = XPushHandler.getInstance();
		ArrayList<XPushTopicInfo> xpushTopicInfoArray;

		xpushTopicInfoArray = xh.getHandlerList();
		int i;
		
		int nCount = xpushTopicInfoArray.size();
		for(i = 0; i < nCount; i++) {
			XPushTopicInfo xpushTopicInfo = (XPushTopicInfo)xpushTopicInfoArray.get(i);
			if(xpushTopicInfo.getXpushHandler() == h) {
				// Disconnecting clears every topic of the matching entry, while the entry itself
				// stays in the list.
				xpushTopicInfo.delAllTopicList();
				
				break;
			}
				
		}
	}
	
	// XPushNative
	public void SetAddfToXPushNative(long h, String messageType, String messageId) 
	{
		XPushHandler xh = XPushHandler.getInstance();
		ArrayList<XPushTopicInfo> xpushTopicInfoArray;
		
		xpushTopicInfoArray = xh.getHandlerList();
		int i;
		
		int nCount = xpushTopicInfoArray.size();
		// Adds or removes one topic on the first matching entry; the next method uses the same
		// scan.
		for(i = 0; i < nCount; i++) {
			XPushTopicInfo xpushTopicInfo = (XPushTopicInfo)xpushTopicInfoArray.get(i);
			if(xpushTopicInfo.getXpushHandler() == h) {
				xpushTopicInfo.addTopicList(messageType, messageId);
				break;
			}
				
		}
		
	}
	
	// XPushNative
	public void SetDelfTpXPushNative(long h, String messageType, String messageId)
	{
		XPushHandler xh = XPushHandler.getInstance();
		ArrayList<XPushTopicInfo> xpushTopicInfoArray;
		
		xpushTopicInfoArray = xh.getHandlerList();
		int i;
		
		int nCount = xpushTopicInfoArray.size();
		for(i = 0; i < nCount; i++) {
			XPushTopicInfo xpushTopicInfo = (XPushTopicInfo)xpushTopicInfoArray.get(i);
			if(xpushTopicInfo.getXpushHandler() == h) {
				xpushTopicInfo.delTopicList(messageType, messageId);
				break;
			}
				
		}
		
	}

    /**
     * Implemented in the library loaded by the static block; setupJNIHelper, setupAssetManager and
     * startupPlatform must run before loadApplication, as initJni and the constructors do.
     */
    private native void setupJNIHelper(Class<TalrifenLayout> class1, Class<Activity> class2, Context context);
    private native void setupAssetManager(AssetManager assetManager);
    private native void startupPlatform(boolean isMainThread);
    private native void loadApplication(String script);
    private native void shutdownPlatform();

    
    //new splashview
    public void showSplash() {
    	
    	TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
    	
    	// Closes any existing splash first, so at most one splash view is attached.
    	if(splashView != null)
    		closeSplash();
		
		// Style 100 selects OldSplashView; 0 and any other value select SplashView.
		switch(rm.getConfig().getApplicationConfig().getStyle()) {
        case 0:
        	splashView = new SplashView(getContext());
            break;
        case 100:
        	splashView = new OldSplashView(getContext());
            break;
        default:
        	splashView = new SplashView(getContext());
            break;
        }
		
		// Added after the main view, so the splash covers it until closeSplash runs.
		addView(splashView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    
    public void closeSplash() {
    	// Returns at once when no splash is shown, so repeated close calls are harmless.
    	if(splashView == null)
    		return;
    	
    	((SplashHandler)splashView).splashEnd();
    	// A final copy is captured for the listener, because splashView is reset to null before
    	// the animation callbacks run.
    	final View removedView = splashView;
    	
    	Animation fadeOut = null;
    	
    	// splash 화면을 fade out 효과로 제거
		try
		{
			// If the system fade-out animation cannot be loaded, the view is removed directly
			// below without animation.
			fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		} 
		catch(Resources.NotFoundException ne)
		{
			Log.e(LOG_TAG, "resource not found.", ne);
		}
		
		if(fadeOut != null) {
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
			
				@Override
				public void onAnimationStart(Animation animation) {
					removeView(removedView);
				}
			
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			
				@Override
				public void onAnimationEnd(Animation animation) {
	
				}
			});
				
			splashView.startAnimation(fadeOut);
		} else
		{
			removeView(splashView);
		}
    	splashView = null;
    }
    
    /**
     * Both splash styles implement this, and the loading methods reach whichever is shown through
     * it.
     */
    public interface SplashHandler {
    	public void splashMessage(String message);
    	public void splashEnd();
    }    
    
    /**
     * Shows an orientation-specific background image under a progress spinner with an optional
     * message; splashEnd removes only the status part.
     */
    protected class SplashView extends FrameLayout implements SplashHandler {
    	protected class StatusView extends LinearLayout {
    		protected ProgressBar  progressView;
    		protected TextView     messageView;
    		
    		public StatusView(Context context) {
    			super(context);
    		}
    		
    		public StatusView(Context context, @Nullable AttributeSet attrs) {
    			super(context, attrs);
    		}
    		
    		/**
    		 * Builds a vertical layout: a spacer of weight 0.3 above a row of weight 1.0, in which
    		 * the spinner column of weight 0.8 sits between two spacers of weight 1.0 each.
    		 */
    		protected void setup(String message) {
    			TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
    			boolean quiet = rm.getConfig().getApplicationConfig().isQuiet();
    			
    			setOrientation(VERTICAL);
    			
    			LinearLayout vframe = new LinearLayout(getContext());
    			vframe.setOrientation(VERTICAL);
    			vframe.setBackgroundColor(Color.TRANSPARENT);
    			
    			progressView = new ProgressBar(getContext());
    			progressView.setIndeterminate(true);
    			// setProgressTintMode needs API 21; the strict comparison applies it only above
    			// Lollipop.
    			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
    				progressView.setProgressTintMode(PorterDuff.Mode.SRC_ATOP);
    			}
    			progressView.setBackgroundColor(Color.TRANSPARENT);
    			vframe.addView(progressView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    			
    			// In quiet mode no TextView is created, so messageView stays null and
    			// splashMessage only stores the text.
    			if(!quiet) {
	    			messageView = new TextView(getContext());
	    			messageView.setText(message);
	    			messageView.setTextColor(Color.LTGRAY);
	    			messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
	    			messageView.setGravity(Gravity.CENTER_HORIZONTAL);
	    			messageView.setBackgroundColor(Color.TRANSPARENT);
	    			vframe.addView(messageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    			}
    			
    			LinearLayout hframe = new LinearLayout(getContext());
    			hframe.setOrientation(HORIZONTAL);
    			hframe.setBackgroundColor(Color.TRANSPARENT);
    			
    			hframe.addView(new View(getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
    			hframe.addView(vframe, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.8f));
    			hframe.addView(new View(getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
    			
    			addView(new View(getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.3f));
    			addView(hframe, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
    		}
    	}
    	
    	private int portraitImageId;
    	private int landscapeImageId;
    	
    	private String message;
    	private ImageView backgroundView;
    	private StatusView statusView;
    	
    	public SplashView(Context context) {
        	super(context);
        	this.setup();
        }
    	
    	public SplashView(Context context, @Nullable AttributeSet attrs) {
    		super(context, attrs);
    		this.setup();
    	}
    	
    	protected void setup() {
    		message = new String("");
    		// getIdentifier returns 0 when the package has no drawable with that name.
    		portraitImageId = getResources().getIdentifier("splashimage_phone_portrait", "drawable", getContext().getPackageName());
    		landscapeImageId = getResources().getIdentifier("splashimage_phone_landscape", "drawable", getContext().getPackageName());
    		
    		backgroundView = new ImageView(getContext());
    		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    			backgroundView.setImageResource(portraitImageId);
    		} else {
    			backgroundView.setImageResource(landscapeImageId);
    		}
    		backgroundView.setAdjustViewBounds(false);
    		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
    		addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    		
    		statusView = new StatusView(getContext());
    		statusView.setup(message);
    		addView(statusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	}
        
        public void onConfigurationChanged(Configuration newConfig) {
        	// Picks the image again from the current orientation, so rotating while the splash is
        	// shown swaps portrait and landscape images.
        	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    			backgroundView.setImageResource(portraitImageId);
    		} else {
    			backgroundView.setImageResource(landscapeImageId);
    		}
        }

		@Override
		public void splashMessage(String message) {
			
			// A null or empty message is replaced by the string that the resource manager maps
			// from id 3 and type "string".
			if(message != null && message.length() > 0) {
				this.message = message;
			} else {
				int resId = TalrifenResourceManager.getInstance().getResourceID(3, "string");
				this.message = getContext().getString(resId);
			}
			
			if(statusView == null) {
				return;
			}
			
			if(statusView.messageView != null) {
				statusView.messageView.setText(this.message);
				statusView.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}

		@Override
		public void splashEnd() {
			Log.e(LOG_TAG, "splashEnd");
			
			// Only the status view is removed; the background stays until closeSplash removes the
			// whole splash view.
			if(statusView != null) {
				removeView(statusView);
			}
		}
    }
    
    /**
     * Shows only the background image; loading text appears in a ProgressDialog created on the
     * first splashMessage call.
     */
    protected class OldSplashView extends FrameLayout implements SplashHandler {
    	private int portraitImageId;
    	private int landscapeImageId;
    	private ImageView backgroundView;
    	
    	private ProgressDialog progressDialog;
    	
    	public OldSplashView(Context context) {
        	super(context);
        	this.setup();
        }
    	
    	public OldSplashView(Context context, @Nullable AttributeSet attrs) {
    		super(context, attrs);
    		this.setup();
    	}
    	
    	protected void setup() {
    		portraitImageId = getResources().getIdentifier("splashimage_phone_portrait", "drawable", getContext().getPackageName());
    		landscapeImageId = getResources().getIdentifier("splashimage_phone_landscape", "drawable", getContext().getPackageName());
    		
    		backgroundView = new ImageView(getContext());
    		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    			backgroundView.setImageResource(portraitImageId);
    		} else {
    			backgroundView.setImageResource(landscapeImageId);
    		}
    		backgroundView.setAdjustViewBounds(false);
    		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
    		addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	}

		@Override
		public void splashMessage(String message) {
			// After the first call, later messages only update the existing dialog's text.
			if(progressDialog != null) {
				progressDialog.setMessage(message);
			}
			else {
				TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
	    		boolean quiet = rm.getConfig().getApplicationConfig().isQuiet();
				// In quiet mode the dialog is never created, so every later message also returns
				// here.
				if(quiet)
					return;
				
				progressDialog = new ProgressDialog(getContext());
		        if(message != null && message.length() > 0) {
		        	progressDialog.setMessage(message);
		        } else {
		        	int resId = TalrifenResourceManager.getInstance().getResourceID(3, "string");
		        	progressDialog.setMessage(getContext().getString(resId));
		        }

		        progressDialog.setIndeterminate(true);

		        progressDialog.setCancelable(false);
		        
		        // 0 shifts the dialog up by a third of the screen height and 2 down by a quarter;
		        // any other value keeps it centred. With heightPixels 1920, y becomes -640 or 480.
		        int position = rm.getConfig().getApplicationConfig().getDialogPosition();
		        switch(position) {
		        case 0: // shifted up
		        	progressDialog.getWindow().setGravity(Gravity.CENTER);
		        	WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
		        	params.y = - (getResources().getDisplayMetrics().heightPixels / 3);
		        	break;
		        case 2: // shifted down
		        	progressDialog.getWindow().setGravity(Gravity.CENTER);
		        	params = progressDialog.getWindow().getAttributes();
		        	params.y = getResources().getDisplayMetrics().heightPixels / 4;
		        	break;
		        default:
		        	progressDialog.getWindow().setGravity(Gravity.CENTER);
		        }
		        
		        progressDialog.show();
			}
			
		}

		@Override
		public void splashEnd() {
			// The dialog is dismissed but not reset to null.
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
		}
    }
}
