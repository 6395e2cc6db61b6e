/*
 * Hosts the app in one activity. onCreate builds the resource manager, applies the configured
 * theme and inflates the layout. The pause, resume and destroy callbacks forward state to native
 * code and switch notification events, keyboard, orientation and download receivers on or off. A
 * connectivity receiver and the lifecycle hooks drive disconnectPush and recoverPush, which post
 * work to the platform thread that walks the XPushHandler topic list through the Native push
 * calls. onActivityResult routes results by request code to the camera, file-upload and web-view
 * handlers registered beforehand.
 */
package com.talrifen;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.talrifen.deviceAPI.CameraListener;
import com.talrifen.deviceAPI.FileDownload;
import com.talrifen.deviceAPI.FileUpload;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.notification.XPushHandler;
import com.talrifen.notification.XPushTopicInfo;
import com.talrifen.permission.TalrifenPermissionException;
import com.talrifen.permission.TalrifenPermissnionManager;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.Log;
import com.talrifen.util.ScreenOrientationListener;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenWebView2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("InlinedApi")
public class TalrifenActivity extends FragmentActivity
{
	private static String		LOG_TAG	= "TalrifenActivity";
	/**
	 * Set by each constructor call, so getInstance returns the most recently constructed activity,
	 * or null before the first one exists.
	 */
	private static TalrifenActivity INSTANCE = null;
	public TalrifenActivity() {
		INSTANCE = this;
		
		paused = false;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, which runs
		// further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		// Must run before any TalrifenResourceManager.getInstance() call in this class. The
		// lifecycle methods below rely on it.
		TalrifenResourceManager rm = TalrifenResourceManager.createInstance(this);
				
		// theme 1: dark, theme 2: light. setTheme must run before setContentView creates the views.
		if(rm.getConfig().getApplicationConfig().getTheme() == 1)
		{
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	        	setTheme(16974372);
	        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	        	setTheme(16973931);
	        } else {
	        	setTheme(16973832);
	        }
		}
		else if(rm.getConfig().getApplicationConfig().getTheme() == 2)
		{
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	        	setTheme(16974391);
	        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	        	setTheme(16973934);
	        } else {
	        	setTheme(16973836);
	        }
		}

		// The layout id is looked up by name at runtime, so a layout resource named talrifen_app
		// must exist in this package.
		setContentView(getResources().getIdentifier("talrifen_app", "layout", getPackageName()));
        
        if (TalrifenResourceManager.getInstance().getConfig().enableNotification())
		{	
			TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance(this);
	        nm.setEnableEvents(true);
	        // Passes the launching intent, so a notification that started the activity is handled
	        // on first creation.
	        nm.handleMessage(getIntent());
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.i(LOG_TAG, "TalrifenActivity onDestroy()");

		// Marks the activity as paused before teardown, so a connectivity broadcast arriving now
		// takes the disconnect branch instead of recovering push.
		paused = true;

		// The receiver is registered only in onResume and stays registered across pauses, so it is
		// unregistered only here.
		if (xPushNetworkConnectionIntentReceiver != null)
		{
			unregisterReceiver(xPushNetworkConnectionIntentReceiver);
		}

		ThreadUtils.runOnPlatformThread(new Runnable()
		{
			@Override
			public void run()
			{
				Native.Finish();
			}			
		});
		Native.Shutdown();
		
		TalrifenPluginManager pluginManager = TalrifenPluginManager.getInstance();
		if(pluginManager != null)
			pluginManager.releaseAllPlugins();
			
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		Log.i(LOG_TAG, "onPause()");

		super.onPause();

		paused = true;

		final TalrifenLayout mainView = (TalrifenLayout) findViewById(
				TalrifenResourceManager.getInstance().getResourceID(4, "id"));

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides any open soft keyboard, using the main layout's window token.
		imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
		
		ScreenOrientationListener.getInstance().stopListening(this);

		pausePlatform();

		// The download-complete receiver is unregistered on pause and registered again in
		// onResume, in both cases only when a FileDownload instance exists.
		if (FileDownload.getInstance() != null)
		{
			FileDownload.getInstance().downloadComplete_unregisterReceiver();
		}
		
		// Disconnects every connected push handler after 100 ms and passes sendbye true; the
		// network-loss paths pass false instead.
		disconnectPush(100, true);

        if (TalrifenResourceManager.getInstance().getConfig().enableNotification())
		{	
        	TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance(this);
        	// Notification events stay off while paused; onResume and onNewIntent turn them back
        	// on.
        	nm.setEnableEvents(false);
		}
	}
	
	/**
	 * Created lazily on the first onResume and reused afterwards.
	 */
	XPushNetworkConnectionIntentReceiver	xPushNetworkConnectionIntentReceiver	= null;
	
	@SuppressLint("NewApi")
    @Override
	protected void onResume()
	{
		Log.i(LOG_TAG, "onResume()");
		
		super.onResume();

		paused = false;
		
        if (TalrifenResourceManager.getInstance().getConfig().enableNotification())
		{	
			TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance(this);
	        nm.setEnableEvents(true);
		}

		// The null check keeps each later resume from registering a second receiver.
		if (xPushNetworkConnectionIntentReceiver == null)
		{
			xPushNetworkConnectionIntentReceiver = new XPushNetworkConnectionIntentReceiver();
			registerReceiver(xPushNetworkConnectionIntentReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		
		resumePlatform();

		final TalrifenLayout mainView = (TalrifenLayout) findViewById(
				TalrifenResourceManager.getInstance().getResourceID(4, "id"));

		mainView.requestLayout();
		
		ScreenOrientationListener.getInstance().startListener(this);

		if (FileDownload.getInstance() != null)
		{
			FileDownload.getInstance().downloadComplete_registerReceiver();
		}

		// Push is recovered only when a network is active or connecting; otherwise the receiver
		// recovers it once connectivity returns.
		if (isConnected())
		{
			recoverPush(100);
		}
		// Shows the native error message on every resume while the updater config's errormsg flag
		// is set.
		if(TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isErrormsg())
		{
			Native.ShowErrorMsg();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

        if (TalrifenResourceManager.getInstance().getConfig().enableNotification())
		{	
			TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance(this);
	        nm.setEnableEvents(true);
			// Handles notification intents delivered to the already running activity.
			nm.handleMessage(intent);
		}
	}
	
	public static TalrifenActivity getInstance()
	{
		return INSTANCE;
	}

	private class XPushNetworkConnectionIntentReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i(LOG_TAG, "NetworkConnectionIntentReceiver onReceive()");
			
			// While paused or offline, disconnects after 100 ms without a bye. When active and
			// online, a CONNECTED or CONNECTING state reconnects after 500 ms and any other state
			// disconnects.
			if (!isPaused() && isConnected())
			{
				Bundle extras = intent.getExtras();

				NetworkInfo networkInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
				NetworkInfo.State state = networkInfo.getState();

				switch (state)
				{
					case CONNECTED:
					case CONNECTING:

						recoverPush(500);
						
						break;

					default:
					{
						disconnectPush(100, false);
						break;
					}
				}
			}
			else 
			{
				disconnectPush(100, false);	
			}
		}
	}

	/**
	 * Written by the constructor, onResume (false), onPause and onDestroy (true), and read by the
	 * connectivity receiver.
	 */
	private boolean	paused;	

	protected boolean isPaused()
	{
		return paused;
	}

	protected boolean isConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected here.
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnectedOrConnecting())
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Null until setCameraSendInteface is called; onActivityResult dereferences it for codes 2 and
	 * 3.
	 */
	CameraListener.CameraSend cameraSend;
	TalrifenWebView2 talrifenWebView2;
	
	public void setCameraSendInteface(CameraListener.CameraSend cameraSend){	this.cameraSend = cameraSend; }
	
	public void setTalrifenWebView2Inteface(TalrifenWebView2 talrifenWebView2){	this.talrifenWebView2 = talrifenWebView2; }
	
	/**
	 * Codes 2 and 3 require setCameraSendInteface, and 2004 requires setTalrifenWebView2Inteface,
	 * before the request is started. FileUpload gets only RESULT_OK. Other result codes are
	 * dropped.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 2:
				if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
					this.cameraSend.onActivityResult(requestCode, resultCode, data);
				}
				break;
							
			case 3:
				if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
					this.cameraSend.onActivityResult(requestCode, resultCode, data);
				}
				break;
				
			// Both file-upload codes reach the same handler; 1004 passes true and 1005 passes
			// false.
			case 1004:
				if (resultCode == android.app.Activity.RESULT_OK)
				{
					FileUpload.getInstance().onActivityResult(this, data, true);
				}
				break;

			case 1005:
				if (resultCode == android.app.Activity.RESULT_OK)
				{
					FileUpload.getInstance().onActivityResult(this, data, false);
				}
				break;
				
			case 2004:
				if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
					this.talrifenWebView2.onActivityResult(resultCode, data);
				}
				break;
			default:
				break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(LOG_TAG, "onRequestPermissionsResult ");
		// A permission exception is only printed, not rethrown, so the activity keeps running.
		try {
			TalrifenPermissnionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
		} catch (TalrifenPermissionException e) {
			e.printStackTrace();
		}
	}

	public void callScript(String script){
		// Null or empty scripts are ignored. Script "foo()" becomes "(function() {
		// application.foo(); })();", sent as a _callscript application event.
		if(script != null && script.length() != 0){
			Native.SendApplicationEvent("_callscript", "(function() { application."+script+"; })();");
		}
	}
	private native void pausePlatform();
	
	private native void resumePlatform();

	/**
	 * Returns at once when there is no XPushHandler or its list is empty; otherwise the loop runs
	 * later on the platform thread, not in the caller.
	 */
	protected static void disconnectPush(long delayMillis, final boolean sendByec)
	{
		final XPushHandler push = XPushHandler.getInstance();
		if (push == null)
			return;

		final ArrayList<XPushTopicInfo> handlers = push.getHandlerList();
		if (handlers != null && handlers.size() > 0)
		{
			ThreadUtils.postToPlatformThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Holds the list's monitor while reading its size and elements, so the loop
					// sees one consistent list.
					synchronized (handlers)
					{
						int hsize = handlers.size();
						for (int i = 0; i < hsize; i++)
						{
							XPushTopicInfo topic = handlers.get(i);
							// Handlers that are already disconnected are skipped.
							if (Native.XPushNativeIsConnected(topic.getXpushHandler()))
							{
								Native.XPushNativeDisconnect(topic.getXpushHandler(), sendByec);
							}
						}
					}
				}
			}, delayMillis);
		}
	}

	/**
	 *
	 * Recovering push after android os reconnect network
	 *
	 */

	protected static void recoverPush(long delayMillis)
	{
		final XPushHandler push = XPushHandler.getInstance();
		if (push == null)
			return;

		final ArrayList<XPushTopicInfo> handlers = push.getHandlerList();
		if (handlers != null && handlers.size() > 0)
		{
			ThreadUtils.postToPlatformThread(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (handlers)
					{
						int hsize = handlers.size();
						for (int i = 0; i < hsize; i++)
						{
							XPushTopicInfo topic = handlers.get(i);
							long xpushHandler = topic.getXpushHandler();

							String userId = topic.getUserId();
							String sessionId = topic.getSessionId();
							String projectId = topic.getProjectId();

							// A topic is reconnected only when it has a user id and a non-empty
							// session id.
							if (userId != null && sessionId.length() > 0)
							{
								// Any live connection is dropped without a bye first, so the
								// connect below always starts fresh.
								if (Native.XPushNativeIsConnected(xpushHandler))
								{
									Native.XPushNativeDisconnect(xpushHandler, false);
								}

								if (Native.XPushNativeConnect(xpushHandler, userId, sessionId, projectId))
								{
									TalrifenResourceManager rm = TalrifenResourceManager.getInstance();

									Set<String> types = topic.messageTypeMap.keySet();
									Iterator<String> it = types.iterator();
									while (it.hasNext())
									{
										String messageType = it.next();
										List<String> messageIds = new ArrayList<String>();

										// Replays ids in order and stops at the first failed
										// command for that type. With ids a, b, c where b fails,
										// messageIds ends as [a] and c is never sent.
										for (String messageId : topic.messageTypeMap.get(messageType))
										{
											if (!Native.XPushNativeCommand(topic.getXpushHandler(), messageType, messageId))
												break;

											messageIds.add(messageId);
										}

										// Requests missing messages only when at least one command
										// succeeded, a resource manager exists and the push-server
										// config enables the request.
										if (messageIds.size() > 0 && (rm != null
												&& rm.getConfig().getPushServerConfig().isRequestMissingMessage()))
											Native.XPushNativeRequestMessage(topic.getXpushHandler(), messageType, messageIds.toArray());
									}
								}
							}
						}
					}
				}
			}, delayMillis);
		}
	}
}
