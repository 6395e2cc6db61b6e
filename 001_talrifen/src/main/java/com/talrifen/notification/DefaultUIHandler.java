/*
 * Picks the title from alert, then title, then message, and the text from body, then message, so a
 * payload holding only message uses it for both. notify_id is parsed as an int, or 0 when it is
 * absent or malformed, and serves as both the notification id and the PendingIntent request code,
 * so messages with the same id replace each other's notification. An unparsable badge is ignored.
 * Auto-cancel and the default sound, vibration and lights are always applied.
 */
package com.talrifen.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.talrifen.TalrifenActivity;

/**
 * Builds one system notification per message. Tapping it opens TalrifenActivity with the message as
 * extras.
 */
public class DefaultUIHandler implements TalrifenNotificationUIHandler {

	private static final String LOG_TAG = "DefaultUIHandler";

	@Override
	public void notify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException {

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, TalrifenActivity.class);
		// The extras follow the toBundle layout (from, collapse_key, msg), which handleMessage and
		// fireNotificationEvent(Bundle) in the manager read back.
		intent.putExtras(message.toBundle());

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(context.getApplicationInfo().icon);
		String alert = message.getMessages().get("alert");
		if(alert == null) {
			alert = message.getMessages().get("title");
		}
		if(alert == null) {
			alert = message.getMessages().get("message");
		}
		if(alert != null) {
			builder.setContentTitle(alert);
		}
		String body = message.getMessages().get("body");
		if(body == null) {
			body = message.getMessages().get("message");
		}
		if(body != null) {
			builder.setContentText(body);
		}
		String notifyIdString = message.getMessages().get("notify_id");
		int notifyId = 0;
		if (notifyIdString != null) {
			try {
				notifyId = Integer.parseInt(notifyIdString);
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Without a body, the expanded view shows the placeholder text.
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body != null ? body : "......"));
		String badge = message.getMessages().get("badge");
		if(badge != null) {
			try {
				builder.setNumber(Integer.parseInt(badge));
			} catch(NumberFormatException e) {
			}
		}
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
		// The request code is the notify_id, so each notification slot keeps its own
		// PendingIntent and extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		nm.notify(notifyId, builder.build());
	}
}
