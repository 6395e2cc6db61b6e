package com.talrifen.deviceAPI;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.talrifen.Native;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches the sent messages after SmsHandler.sendSMS opened the messaging app. When one more
 * message than SmsHandler.mCountQuery stands there, the newest is reported as "_onsendmessage"
 * ({smsid, phonenumber, message}) to the Sms plugin, and watching stops.
 */
public class SendedMessageObserber extends ContentObserver {
	private static final String LOG_TAG = "SendedMessageObserber";

	private final ContentResolver resolver;
	private final Cursor cursor;
	private final String messageType;

	public SendedMessageObserber(Handler handler, ContentResolver resolver, Cursor cursor, String messageType) {
		super(handler);
		this.resolver = resolver;
		this.cursor = cursor;
		this.messageType = messageType;
	}

	@Override
	public void onChange(boolean selfChange) {
		if (!SmsHandler.mSmsObserverFlag) {
			return;
		}
		Uri uri = Uri.parse("MMS".equals(messageType) ? "content://mms" : "content://sms/sent");
		Cursor sent = resolver.query(uri, null, null, null, "_id DESC");
		if (sent == null) {
			return;
		}
		try {
			if (sent.getCount() <= SmsHandler.mCountQuery || !sent.moveToFirst()) {
				return;
			}
			JSONObject params = new JSONObject();
			params.put("smsid", column(sent, "_id"));
			params.put("phonenumber", column(sent, "address"));
			params.put("message", column(sent, "body"));
			SmsHandler.mSmsObserverFlag = false;
			cursor.unregisterContentObserver(this);
			Native.SendDeviceEvent(SmsHandler._id, "_onsendmessage", params.toString());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "sent message", e);
		} finally {
			sent.close();
		}
	}

	private static String column(Cursor cursor, String name) {
		int index = cursor.getColumnIndex(name);
		return index >= 0 ? cursor.getString(index) : "";
	}
}
