/*
 * Processes each push intent on the IntentService worker thread. Send errors go to onError and
 * deleted-message notices are skipped. Ordinary messages become a TalrifenNotificationMessage,
 * which is passed to the handler and the UI handler and then saved for the manager to fire later.
 * onStart creates the resource and notification managers when none exist, because onHandleIntent
 * relies on getInstance() being non-null. Every intent, processed or not, releases the receiver's
 * wake lock at the end.
 */
package com.talrifen.notification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talrifen.TalrifenResourceManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenNotificationService extends IntentService {

	private static final String LOG_TAG = "NXNotificationService";

	public TalrifenNotificationService() {
		super("TalrifenNotificationService");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		
		Log.i(LOG_TAG, "TalrifenNotificationService start");
		
		if (TalrifenNotificationManager.getInstance() == null) {
			
			TalrifenResourceManager.createInstance(this);
			TalrifenNotificationManager.createInstance(this, TalrifenResourceManager.getInstance().getConfig());
		}
		
		super.onStart(intent, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		TalrifenNotificationManager nnm = TalrifenNotificationManager.getInstance();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) {

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

				nnm.onError(new TalrifenNotificationException(extras.toString()));
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				
			} else if ("gcm".equals(messageType)) {

				// Waits about three seconds in total before building the message; interrupts are
				// swallowed and the wait continues.
				for (int i = 0; i < 3; i++) {

					try {

						Thread.sleep(1000);

					} catch (InterruptedException e) {
					}
				}

				TalrifenNotificationMessage message = newMessage(extras);
				Log.d(LOG_TAG, "message = " + message.toJSONString());
				
				try {
					
					// The order matters: if the handler or the UI handler throws, the message is
					// not saved and onError receives the exception.
					nnm.onMessage(message);
					nnm.onNotify(this, message);
					nnm.saveMessage(message);
					
					// Reloads the saved copy only to log what the preferences now hold.
					message = nnm.loadMessage();
					Log.d(LOG_TAG, "debug message = " + message.toJSONString());
				} catch (TalrifenNotificationException e) {

					nnm.onError(e);
				}
			}
		}
		TalrifenNotificationReceiver.completeWakefulIntent(intent);
	}

	private TalrifenNotificationMessage newMessage(Bundle extras) {
		
		String from = null;
		String collapseKey = null;
		
		JSONObject obj = new JSONObject();

		Iterator<String> iter = extras.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();

			// startWakefulService adds this extra, so it is kept out of the message map.
			if (key.equalsIgnoreCase("android.support.content.wakelockid")) {
				continue;
			}

			if (key.equalsIgnoreCase("from")) {

				from = (String) extras.getString(key);
			} else if (key.equalsIgnoreCase("collapse_key")) {

				collapseKey = (String) extras.getString(key);
			} else {
				
				try {
					// Extras other than from and collapse_key become map entries. Example:
					// {from:"s", collapse_key:"k", alert:"Hi"} gives from s, key k and messages
					// {alert:Hi}.
					obj.put(key, extras.get(key));
				} catch (JSONException e) {
					Log.e(LOG_TAG, e.getLocalizedMessage(), e);
				}
			}
		}

		TalrifenNotificationMessage message = new TalrifenNotificationMessage(from, obj);
		message.setKey(collapseKey);
		
		return message;
	}
}
