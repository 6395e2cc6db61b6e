/*
 * Registers the device with Google Cloud Messaging and forwards registration, error and
 * notification events both to the configured handlers and to Native as JSON. startup drives
 * registration: inline on a worker thread, or through an AsyncTask on the UI thread. It then sends
 * the stored token to Native. The service saves each incoming message. fireNotificationEvent later
 * loads or receives that message, clears the stored copy and the shown notifications, and
 * dispatches it. createInstance or getInstance(Context) must run before getInstance() returns
 * non-null.
 */
package com.talrifen.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talrifen.Native;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenConfig;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.util.ThreadUtils;

import java.io.IOException;

/**
 * Process-wide holder kept in INSTANCE. It persists the token, the app version and the last
 * message in the "talrifen-notification" preferences.
 */
public class TalrifenNotificationManager {

	private static final String LOG_TAG = "NXNotificationManager";
	
	/**
	 * Request code handed to getErrorDialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Preference keys: the token, the versionCode it was stored under, and the three parts of the
	 * last saved message.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";
	private static final String MESSAGE_FROM = "message_from";
	private static final String MESSAGE_KEY = "message_key";
	private static final String MESSAGE_CONTENTS = "message_contents";
	
	private Context context;
	private TalrifenConfig config;
	private GoogleCloudMessaging gcm;
	/**
	 * Starts false, so handleMessage ignores intents until setEnableEvents(true) is called.
	 */
	private boolean enableEvents = false;

	/**
	 * Null until createInstance or getInstance(Context) runs; createInstance replaces any previous
	 * instance.
	 */
	private static TalrifenNotificationManager INSTANCE;
	
	private TalrifenNotificationManager(Context context, TalrifenConfig config) {
		this.context = context;
		this.config = config;
		this.gcm = GoogleCloudMessaging.getInstance(this.context);
	}
	
	/**
	 * Always builds a new instance and keeps the application context rather than the context
	 * passed in.
	 */
	public static synchronized TalrifenNotificationManager createInstance(Context context, TalrifenConfig config) {

		INSTANCE = new TalrifenNotificationManager(context.getApplicationContext(), config);
		return INSTANCE;
	}
	
	public static synchronized TalrifenNotificationManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates the instance only if none exists, taking config from TalrifenResourceManager; an
	 * existing instance keeps its own config.
	 */
	public static TalrifenNotificationManager getInstance(Context context) {
		synchronized (TalrifenNotificationManager.class) {
			TalrifenResourceManager nrm = TalrifenResourceManager.getInstance(context);
			if (INSTANCE == null) {
				INSTANCE = new TalrifenNotificationManager(context.getApplicationContext(), nrm.getConfig());
			}
		}
		return INSTANCE;
	}

	/** The activity turns events off while it is paused and on before it hands over an intent. */
	public synchronized void setEnableEvents(boolean enable) {
		enableEvents = enable;
	}

	/**
	 * Fires the notification carried by an intent that DefaultUIHandler built (extras of
	 * TalrifenNotificationMessage.toBundle); other intents are ignored.
	 */
	public synchronized void handleMessage(Intent intent) {
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (!enableEvents || extras == null || extras.getString("msg") == null) {
			return;
		}
		// The intent already carries the message, so the copy the service saved is cleared;
		// otherwise fireNotificationEvent() would fire it a second time.
		removeMessage();
		fireNotificationEvent(extras);
	}

	public TalrifenConfig getConfig() {
		return config;
	}
	
	public String getProjectId() {
		return config.getNotificationConfig().getProjectId();
	}
	
	public String getProjectNumber() {
		return config.getNotificationConfig().getProjectNumber();
	}
	
	public String getApiKey() {
		return config.getNotificationConfig().getApiKey();
	}
	
	public boolean isEnable() {
		return config.enableNotification();
	}

	public TalrifenNotificationHandler getHandler() {
		return config.getNotificationHandler();
	}

	public TalrifenNotificationUIHandler getUIHandler() {
		return config.getNotificationUIHandler();
	}	

	/**
	 * Lazily recreates the client when it is null; register and register_internal read the field
	 * directly instead.
	 */
	public GoogleCloudMessaging getGCM() {

		if (gcm == null) {

			gcm = GoogleCloudMessaging.getInstance(context);
		}

		return gcm;
	}

	/**
	 * Does nothing when notifications are disabled in the config. Only the synchronous register
	 * path can throw; failures in the background path go to onError.
	 */
	public void startup() throws TalrifenNotificationException {

		if (!config.enableNotification()) {
			return;
		}

		// GCM registration is a blocking call, so on the UI thread it is pushed to an AsyncTask;
		// on any other thread it runs inline.
		if (ThreadUtils.isUiThread()) {

			registerInBackground();
		} else {

			register();
		}

		// On the UI thread path the AsyncTask cannot finish before this method returns, so this
		// reads the token stored by an earlier run, or null on first install.
		String regId = getRegistrationId();

		// After an app upgrade the stored versionCode differs, so the current version is recorded
		// and listeners are told about the existing token again. Example: stored 3 and current 4
		// gives true.
		if (regId != null && isUpdated()) {

			storeAppVersion();

			onRegistered(regId);
		}

		// Native receives the token on every startup, whether or not it changed.
		if (regId != null) {
			callRegisterationMethod(regId); // always
		}
	}
	
	/**
	 * Runs the same Play services check and registration as register, but returns the token
	 * without storing it; the AsyncTask caller stores it.
	 */
	private String register_internal() throws TalrifenNotificationException {
		
		try {
			if (!checkPlayServices()) {
				throw new TalrifenNotificationException("not supported.");
			}

			return gcm.register(getProjectNumber());
		} catch (IOException e) {
			throw new TalrifenNotificationException(e);
		} catch (SecurityException e) {
			throw new TalrifenNotificationException(e);
		}
	}
	
	/**
	 * Blocking registration. Only a new or changed token is stored and announced. A handler
	 * failure in onRegistered goes to onError instead of propagating. Unlike registerInBackground,
	 * it does not send the token to Native; startup does that afterwards.
	 */
	public void register() throws TalrifenNotificationException {

		try {
			String regId = null;

			if (!checkPlayServices()) {
				throw new TalrifenNotificationException("not supported.");
			}
	
			regId = gcm.register(getProjectNumber());

			if (regId != null) {
	
				String oldRegId = getRegistrationId();
				if (oldRegId == null || !oldRegId.equals(regId)) {
	
					storeRegistrationId(regId);
	
					try {
						onRegistered(regId);
					} catch (TalrifenNotificationException e) {
						onError(e);
					}
				}
			}
		} catch (IOException e) {
			throw new TalrifenNotificationException(e);
		}
	}

	public void registerInBackground() {

		// doInBackground runs the blocking call on a worker thread. onPostExecute runs on the UI
		// thread, where the token is compared, stored and announced.
		new AsyncTask<Void, String, String>() {

			@Override
			protected String doInBackground(Void... args) {

				String regId = null;

				try {

					regId = register_internal();
				} catch (TalrifenNotificationException e) {

					// A failure leaves the token null, which onPostExecute ignores.
					onError(e);
				}
				return regId;
			}

			@Override
			protected void onPostExecute(String regId) {

				if (regId != null) {

					String oldRegId = getRegistrationId();
					if (oldRegId == null || !oldRegId.equals(regId)) {

						storeRegistrationId(regId);
						callRegisterationMethod(regId);

						try {
							onRegistered(regId);
						} catch (TalrifenNotificationException e) {

							onError(e);
						}
					}
				}
			}
		}.execute();
	}

	/**
	 * True when a saved message exists; after removeMessage, or before any save, the loaded map is
	 * empty.
	 */
	public boolean isGetMessage() {
		
		TalrifenNotificationMessage message = loadMessage();
		if (message.getMessages().size() <= 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Fires the saved message only once: the stored copy is removed first, so a later call returns
	 * false.
	 */
	public boolean fireNotificationEvent() {

		TalrifenNotificationMessage message = loadMessage();
		
		Log.d(LOG_TAG, "fireNotificationEvent -> " + message.toJSONString());

		if (message.getMessages().size() <= 0) {
			return false;
		}

		removeMessage();
		
		return fireNotificationEvent(message);
	}

	/**
	 * Rebuilds a message from the layout written by TalrifenNotificationMessage.toBundle.
	 */
	public boolean fireNotificationEvent(Bundle extras) {

		String from = extras.getString("from");
		String collapseKey = extras.getString("collapse_key");
		String msg = extras.getString("msg");

		TalrifenNotificationMessage message = new TalrifenNotificationMessage(from, msg);
		message.setKey(collapseKey);
		
		Log.d(LOG_TAG, "fireNotificationEvent -> " + message.toJSONString());

		if (message.getMessages().size() <= 0) {
			return false;
		}

		return fireNotificationEvent(message);
	}
	
	/**
	 * Returns false only for an empty message. Otherwise it sends the message to Native on a
	 * background thread and returns true without waiting.
	 */
	public boolean fireNotificationEvent(TalrifenNotificationMessage message) {
		
		if (message.getMessages().size() <= 0) {
			return false;
		}
		
		// notify_id selects what to cancel: "7" cancels notification 7, while a missing,
		// unparsable or non-positive value cancels all of this app's notifications.
		String notifyIdString = message.getMessages().get("notify_id");
		int notifyId = 0;
		if (notifyIdString != null) {
			// getting int value from string
			try {
				notifyId = Integer.parseInt(notifyIdString);
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// The Native event is sent from an AsyncTask worker thread, so the cancellation below may
		// happen before the event is delivered.
		new AsyncTask<TalrifenNotificationMessage, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(TalrifenNotificationMessage... args) {
				TalrifenNotificationMessage message = args[0];
				callNotificationEventMethod(message);
				return true;
			}
		}.execute(message);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notifyId > 0) {
			// cancel specific ID
			nm.cancel(notifyId);
		} else {
			// cancel all
			nm.cancelAll();			
		}
		
		return true;
	}
	
	public String getRegistrationId() {

		SharedPreferences prefs = getPreferences();
		return prefs.getString(TalrifenNotificationManager.PROPERTY_REG_ID, null);
	}

	/**
	 * Payload example: messages {"alert":"Hi"} becomes {"reason":200,"messages":{"alert":"Hi"}}.
	 */
	private void callNotificationEventMethod(TalrifenNotificationMessage message) {
		
		Native.SendApplicationEvent("on_fire_onnotification", "{\"reason\":200,\"messages\":" + message.toJSONString() + "}");
	}
	
	private void callRegisterationMethod(String regId) {

		Native.SendSystemEvent("_setNotificationToken", regId, 0L);
	}

	/**
	 * True when the stored versionCode differs from the running one; with nothing stored, the
	 * default -1 makes the first run report true for any non-negative versionCode.
	 */
	private boolean isUpdated() {

		SharedPreferences prefs = getPreferences();
		int ov = prefs.getInt(TalrifenNotificationManager.PROPERTY_APP_VERSION, -1);
		int cv = getAppVersion();
		return ov != cv;
	}

	/**
	 * Returns false when Play services is unavailable. A recoverable error shows the resolution
	 * dialog on the UI thread, but only when a TalrifenActivity instance exists; otherwise nothing
	 * is shown.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
						
				final int resultCode_c = resultCode;
				final TalrifenActivity activity = TalrifenActivity.getInstance();
				if(activity != null) {				
					ThreadUtils.runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							GooglePlayServicesUtil.getErrorDialog(resultCode_c, activity, TalrifenNotificationManager.PLAY_SERVICES_RESOLUTION_REQUEST).show();
						}
					});
				}
			} else {
				Log.e(LOG_TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	private SharedPreferences getPreferences() {
		SharedPreferences pref = null;
		pref =  context.getSharedPreferences("talrifen-notification", Context.MODE_PRIVATE);
		return pref;
	}

	/**
	 * A missing package is reported through onError and then rethrown unchecked, so callers get no
	 * fallback version.
	 */
	private int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			onError(new TalrifenNotificationException(e));
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void storeAppVersion() {
		final SharedPreferences prefs = getPreferences();
		int appVersion = getAppVersion();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(TalrifenNotificationManager.PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	/**
	 * Token and versionCode are written in one commit, so isUpdated compares against the version
	 * the token was obtained under.
	 */
	private void storeRegistrationId(String regId) {
		
		SharedPreferences prefs = getPreferences();
		int appVersion = getAppVersion();

		Log.i(LOG_TAG, "Saving regId(" + regId + ") on app version " + appVersion);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(TalrifenNotificationManager.PROPERTY_REG_ID, regId);
		editor.putInt(TalrifenNotificationManager.PROPERTY_APP_VERSION, appVersion);

		editor.commit();
	}
	
	/**
	 * Overwrites any earlier saved message; only the latest one is kept.
	 */
	public void saveMessage(TalrifenNotificationMessage message) {
		
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(TalrifenNotificationManager.MESSAGE_FROM, message.getFrom());
		editor.putString(TalrifenNotificationManager.MESSAGE_KEY, message.getKey());
		editor.putString(TalrifenNotificationManager.MESSAGE_CONTENTS, message.toJSONString());
		editor.commit();		
	}
	
	/**
	 * With nothing saved, contents is null and fromJSONString returns early, so the result has an
	 * empty map.
	 */
	public TalrifenNotificationMessage loadMessage() {

		SharedPreferences prefs = getPreferences();
		
		String from = prefs.getString(TalrifenNotificationManager.MESSAGE_FROM, null);
		String key = prefs.getString(TalrifenNotificationManager.MESSAGE_KEY, null);
		String contents = prefs.getString(TalrifenNotificationManager.MESSAGE_CONTENTS, null);
		
		TalrifenNotificationMessage message = new TalrifenNotificationMessage(from, key);
		message.fromJSONString(contents);
		
		return message;
	}
	
	/**
	 * Putting null removes each key from SharedPreferences, so loadMessage afterwards yields an
	 * empty message.
	 */
	public void removeMessage() {
	
		SharedPreferences prefs = getPreferences();
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(TalrifenNotificationManager.MESSAGE_FROM, null);
		editor.putString(TalrifenNotificationManager.MESSAGE_KEY, null);
		editor.putString(TalrifenNotificationManager.MESSAGE_CONTENTS, null);
		editor.commit();		
	}

	/**
	 * Notifies the handler first, then always sends reason 300 with the exception's localized
	 * message to Native.
	 */
	protected void onError(TalrifenNotificationException e) {

		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if (handler != null) {
			handler.error(e);
		}
		Native.SendApplicationEvent("on_fire_onnotification", "{\"reason\":300,\"messages\":\"\",\"error\":\"" + e.getLocalizedMessage() + "\"}");
	}

	/**
	 * The handler runs before the Native event, so a handler exception skips the reason 100 event.
	 */
	protected void onRegistered(String regId) throws TalrifenNotificationException {

		Log.i(LOG_TAG, "onRegistered");

		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if (handler != null) {
			handler.registered(regId);
		}

		Native.SendApplicationEvent("on_fire_onnotification", "{\"reason\":100,\"messages\":\"\",\"token\":\"" + regId + "\"}");
	}

	/**
	 * Sends reason 110 with a null token; as in onRegistered, a handler exception skips it.
	 */
	protected void onUnregistered(String regId) throws TalrifenNotificationException {

		Log.i(LOG_TAG, "onUnregistered");

		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if (handler != null) {
			handler.unregistered(regId);
		}

		Native.SendApplicationEvent("on_fire_onnotification", "{\"reason\":110,\"messages\":\"\",\"token\":null}");
	}

	/**
	 * Only the handler is called here; no Native event is sent.
	 */
	protected void onMessage(TalrifenNotificationMessage message) throws TalrifenNotificationException {

		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if (handler != null) {
			handler.message(message);
		}
	}

	protected void onNotify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException {

		TalrifenNotificationUIHandler handler = config.getNotificationUIHandler();
		if (handler != null) {
			handler.notify(context, message);
		}
	}
}
