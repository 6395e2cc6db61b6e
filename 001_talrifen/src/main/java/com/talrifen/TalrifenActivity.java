/*
 * Host activity that ties the Android lifecycle to the native platform. onCreate builds the
 * resource manager, applies a config-chosen theme and loads its layout by name. onResume registers
 * a connectivity receiver, resumes the platform, restarts orientation listening, forwards the
 * notification token and reconnects XPush topics. onPause hides the keyboard, pauses the platform
 * and disconnects them. XPush work is posted to the platform thread, and the paused flag is shared
 * with the receiver.
 */
package com.talrifen;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InlinedApi")
public class TalrifenActivity extends FragmentActivity {

	private static String LOG_TAG = "TalrifenActivity";

	/**
	 * Set by every constructor call and not cleared in onDestroy, so getInstance returns the most
	 * recently built activity.
	 */
	private static TalrifenActivity INSTANCE = null;
	private boolean paused = false;

	public TalrifenActivity() {
		super();
		INSTANCE = this;
		paused = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created before any getInstance call in this class; the theme choice below reads its
		// config.
		TalrifenResourceManager rm = TalrifenResourceManager.createInstance(this);		
		
		 //config에 의한 Theme 적용 
		 if(rm.getConfig().getApplicationConfig().getTheme() == 1){
			 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				 setTheme(16974372);
			 }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				 setTheme(16973931);
			 }else{
				 setTheme(16973832);
			 }
			 
		 }else if(rm.getConfig().getApplicationConfig().getTheme() == 2){
			 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				 setTheme(16974391);
			 }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				 setTheme(16973934);
			 }else{
				 setTheme(16973836);
			 }
		 }
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is looked up by the name "talrifen_app" at runtime rather than through a
		// compiled R constant.
		setContentView(getResources().getIdentifier("talrifen_app", "layout", this.getPackageName()));				
	}

	@Override
	protected void onDestroy() {
		Log.i(LOG_TAG, "TalrifenActivity onDestroy()");

		paused = true;
		
		// Unregisters the receiver that onResume registered; the field keeps its reference
		// afterwards.
		if(xPushNetworkConnectionIntentReceiver!=null)
			this.unregisterReceiver(xPushNetworkConnectionIntentReceiver);

		// Finish is handed to the platform thread through ThreadUtils, while Shutdown is called
		// directly on the calling lifecycle thread.
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				Native.Finish();
			}
		});
		Native.Shutdown();
		
		TalrifenPluginManager pluginManager = TalrifenPluginManager.getInstance();
		if(pluginManager != null) {
	  	pluginManager.releaseAllPlugins();
	  }


		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i(LOG_TAG, "onPause()");
		super.onPause();
		paused = true;
		//VirtualKeyPad hide event
		TalrifenLayout mainView = (TalrifenLayout) findViewById(TalrifenResourceManager.getInstance()
				.getResourceID(4, "id"));
		// "input_method" is the value of Context.INPUT_METHOD_SERVICE.
		InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
		imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);

		ScreenOrientationListener.getInstance().stopListening(this);
		pausePlatform();
		if (FileDownload.getInstance() != null) {
			FileDownload.getInstance().downloadComplete_unregisterReceiver();
		}
		// After a 100ms delay the connected topics are disconnected with the finish flag set,
		// unlike the network-loss path, which passes false.
		disconnectPush(100, true);
	}

	XPushNetworkConnectionIntentReceiver xPushNetworkConnectionIntentReceiver = null;

	@SuppressLint("NewApi") 
	@Override
	protected void onResume() {
		Log.i(LOG_TAG, "onResume()");
		super.onResume();
		paused = false;
		
		// Registered only once per activity object; onPause leaves it registered, so later resumes
		// reuse it.
		if(xPushNetworkConnectionIntentReceiver == null) {
			xPushNetworkConnectionIntentReceiver = new XPushNetworkConnectionIntentReceiver();
			this.registerReceiver(xPushNetworkConnectionIntentReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		}
		
		resumePlatform();
		
		TalrifenLayout mainView = (TalrifenLayout) findViewById(TalrifenResourceManager.getInstance()
				.getResourceID(4, "id"));
		mainView.requestLayout();
		ScreenOrientationListener.getInstance().startListener(this);
		// With notifications enabled, the registration token goes to script as the
		// "_setNotificationToken" system event with ID 0. Pending notification events are then
		// fired.
		if (TalrifenResourceManager.getInstance().getConfig().enableNotification()) {
			String token = mainView.getRegisterationId();
			if (token != null) {
				Native.SendSystemEvent("_setNotificationToken", token, 0);
			}
			TalrifenNotificationManager.getInstance().fireNotificationEvent();
		}
		if (FileDownload.getInstance() != null) {
			FileDownload.getInstance().downloadComplete_registerReceiver();
		}
		// Reconnection is attempted only while a network is available.
		if (isConnected()) {
			recoverPush(100);
		}
		
		if(TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isErrormsg()){
			Native.ShowErrorMsg();
		}
	}
	
	public static TalrifenActivity getInstance() {
		return INSTANCE;
	}
	protected boolean isPaused() {
		return paused;
	}
	/**
	 * True only when an active network exists, is available, and is connected or connecting.
	 */
	protected boolean isConnected() {
	    ConnectivityManager cm =
	        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isAvailable() && netInfo.isConnectedOrConnecting())
	        return true;
	    return false;
	}
	  
	public void setCameraSendInteface(CameraListener.CameraSend _cameraSend) {
		cameraSend = _cameraSend;
	}
	
	CameraListener.CameraSend cameraSend;
	/**
	 * Codes 2 and 3 go to cameraSend on OK or cancel, which needs setCameraSendInteface to have
	 * been called first. Codes 1004 and 1005 reach FileUpload only on OK, with true and false
	 * respectively. Every other code is ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
	    case 2:
			if(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
				cameraSend.onActivityResult(requestCode, resultCode, data);
			}
		break ;

		 case 3:
			if(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
				cameraSend.onActivityResult(requestCode, resultCode, data);
			}
		break ;
		case 1004:
			if(resultCode == Activity.RESULT_OK) {
				FileUpload.getInstance().onActivityResult(this, data, true);
			}
			break;
		case 1005:
			if(resultCode == Activity.RESULT_OK) {
				FileUpload.getInstance().onActivityResult(this, data, false);

			}
			break;
	    default:
	    }
	}

	@SuppressLint("NewApi") 
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(LOG_TAG, "onRequestPermissionsResult ");
		try {
			// A permission exception is printed and swallowed, so the callback always returns
			// normally.
			TalrifenPermissnionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
		} catch (TalrifenPermissionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For example, "foo(1)" becomes "(function() { application.foo(1); })();" and runs as an
	 * application script. Null or empty scripts are dropped.
	 */
	public void callScript(String script) {
		if (script != null && script.length() != 0) {
			Native.SendApplicationEvent("_callscript", "(function() { application." + script + "; })();");
		}
	}
	// Xpush handler의 연결 종료
	protected static void disconnectPush(long delayMillis, boolean finish) {
		// Returns early without a push handler or topics. Otherwise, after the delay and under the
		// list's lock, each connected topic handle is disconnected, passing the finish flag
		// through.
		final XPushHandler push = XPushHandler.getInstance();
		if (push == null)
			return;
		final ArrayList<XPushTopicInfo> handlers = push.getHandlerList();
		if (handlers == null || handlers.size() <= 0)
			return;

		// The parameter is copied to a final local so the anonymous Runnable can capture it.
		final boolean hasFinish = finish;
		ThreadUtils.postToPlatformThread(new Runnable() {
			@Override
			public void run() {
				synchronized (handlers) {
					int hsize = handlers.size();
					for (int i=0; i<hsize; i++) {
						XPushTopicInfo topic = handlers.get(i);

						if (Native.XPushNativeIsConnected(topic.getXpushHandler())) {
							Native.XPushNativeDisconnect(topic.getXpushHandler(), hasFinish);
						}
					}
				}
			}
		}, delayMillis);
	}
	// Xpush handler의 재연결 및 missing message 복구
	protected static void recoverPush(long delayMillis) {
		// For each topic with a non-empty ID, any live connection is dropped and then reopened
		// with the stored ID and password, and topics that fail to connect are skipped. Each
		// message ID is then re-sent per type.
		final XPushHandler push = XPushHandler.getInstance();
		if (push == null)
			return;
		final ArrayList<XPushTopicInfo> handlers = push.getHandlerList();
		if (handlers == null || handlers.size() <= 0)
			return;

		ThreadUtils.postToPlatformThread(new Runnable() {
			@Override
			public void run() {
				synchronized (handlers) {
					int hsize = handlers.size();
					for (int i=0; i<hsize; i++) {
						XPushTopicInfo topic = handlers.get(i);

						long xpushHandler = topic.getXpushHandler();
						String xpushId = topic.getId();
						String xpushPassword = topic.getPassword();

						if (xpushId == null || xpushId.length() <= 0) {
							 continue;
						}

						if (Native.XPushNativeIsConnected(xpushHandler)) {
							Native.XPushNativeDisconnect(xpushHandler, false);
						}

						if (!Native.XPushNativeConnect(xpushHandler, xpushId, xpushPassword)) {
							continue;
						}
						TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
						for (String messageType : topic.messageTypeMap.keySet()) {
							List<String> messageIds = new ArrayList<String>();
							for (String messageId : topic.messageTypeMap.get(messageType)) {
								// The first failed command stops the remaining IDs of that type
								// only; the loop continues with the next type. For example, IDs
								// m1, m2, m3 failing at m2 leave [m1].
								if (!Native.XPushNativeCommand(topic.getXpushHandler(), messageType, messageId)) {
									break;
								}
								messageIds.add(messageId);
							}
							// Missing messages are requested only for the IDs re-sent
							// successfully, and only when the push server config enables it.
							if (messageIds.size() > 0 && (rm != null && rm.getConfig().getPushServerConfig().isRequestMissingMessage())) {
								Native.XPushNativeRequestMessage(topic.getXpushHandler(), messageType, messageIds.toArray());
							}
						}
					}
				}
			}
		}, delayMillis);
	}
	
	/**
	 * Native pause and resume hooks, called from onPause and onResume.
	 */
	private native void pausePlatform();
	private native void resumePlatform();
	
	private class XPushNetworkConnectionIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			Log.i(LOG_TAG, "NetworkConnectionIntentReceiver onReceive()");

			// When paused or offline, topics are disconnected without the finish flag. Otherwise
			// the state in the broadcast's "networkInfo" extra decides: connecting or connected
			// triggers recovery after 500ms, and any other state triggers a disconnect.
			if(!isPaused() && isConnected()){
				Bundle extras = intent.getExtras();
				NetworkInfo networkInfo = (NetworkInfo) extras.get("networkInfo");
				NetworkInfo.State networkStateConnected = networkInfo.getState();

				switch (networkStateConnected) {
				case CONNECTING:
				case CONNECTED:
					recoverPush(500);
					break;

				case DISCONNECTING:
				case DISCONNECTED:
				case SUSPENDED:
				case UNKNOWN:
				default:
					disconnectPush(100,false);
					break;
				}
			}else{
				disconnectPush(100,false);
			}
		}
	};
	
}
