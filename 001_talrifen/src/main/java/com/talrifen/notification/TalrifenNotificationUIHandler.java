package com.talrifen.notification;

import android.content.Context;

/**
 * Shows a user-visible notification for a received message. TalrifenNotificationService calls it
 * from a worker thread.
 */
public interface TalrifenNotificationUIHandler {

	public void notify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException;
}
