/*
 * Forwards each received broadcast to the service in the app's own package and holds a wake lock
 * until that service calls completeWakefulIntent. The CMD check scans every extra key and compares
 * the value through toString.
 */
package com.talrifen.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each push intent to TalrifenNotificationService under a wake lock. Intents whose extras
 * hold CMD equal to RST_FULL are dropped.
 */
public class TalrifenNotificationReceiver extends WakefulBroadcastReceiver {

	private static final String LOG_TAG = "TalrifenNotificationService";

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		boolean foundexceptionKey = false;
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if(key.equals("CMD") && value.toString().equals("RST_FULL")) {
			    foundexceptionKey = true;
			}
		}
		
		if(foundexceptionKey == true) {
		    return;
		}
		
		ComponentName comp = new ComponentName(context.getPackageName(), TalrifenNotificationService.class.getName());
		// setComponent retargets the received intent itself at TalrifenNotificationService before
		// it is started.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
