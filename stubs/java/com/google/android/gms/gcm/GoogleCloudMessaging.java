/*
 * Stand-in for Google Cloud Messaging of Google Play services (a device service, absent here):
 * only the members that the program calls. See README, Stand-ins. Registration makes its id
 * from the sender id and the package; there is no server.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		StringBuilder id = new StringBuilder(context.getPackageName());
		for (String sender : senderIds) {
			id.append(':').append(sender);
		}
		return Integer.toHexString(id.toString().hashCode()) + ":" + id;
	}

	/** The "message_type" extra of a received intent; a plain message when there is none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
