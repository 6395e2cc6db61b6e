/*
 * Logs each of the four handler callbacks at debug level under the DefaultHandler tag and takes no
 * other action; only registered puts its argument, the token, into the log text.
 */
package com.talrifen.notification;

import android.util.Log;

public class DefaultHandler implements TalrifenNotificationHandler {

	private static final String LOG_TAG = "DefaultHandler";

	@Override
	public void error(TalrifenNotificationException e) {
		Log.d(LOG_TAG, "call error");
	}

	@Override
	public void registered(String regId) throws TalrifenNotificationException {
		Log.d(LOG_TAG, "call registerd" + " (" + regId + ")");
	}

	@Override
	public void unregistered(String regId) throws TalrifenNotificationException {
		Log.d(LOG_TAG, "call unregistered");
	}

	@Override
	public void message(TalrifenNotificationMessage message) throws TalrifenNotificationException {
		Log.d(LOG_TAG, "call message");
	}
}
