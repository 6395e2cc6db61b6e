/*
 * Holds a push message as a flat string map plus a sender and a collapse key, and converts it to
 * and from JSON and a Bundle. The Bundle stores the map as JSON under msg next to from and
 * collapse_key, which is the layout the manager reads back. The same JSON string is what the
 * preferences store. Parsing merges into the existing map rather than replacing it.
 */
package com.talrifen.notification;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TalrifenNotificationMessage {

	private static final String LOG_TAG = new String("TalrifenNotificationMessage");

	protected String from;
	protected Map<String, String> messages;
	protected String key;

	public TalrifenNotificationMessage() {
		messages = new HashMap<String, String>();
	}

	public TalrifenNotificationMessage(String from, JSONObject obj) {

		this.from = from;
		this.messages = new HashMap<String, String>();
		fromJSONObject(obj);
	}

	public TalrifenNotificationMessage(String from, String json) {

		this.from = from;
		this.messages = new HashMap<String, String>();
		fromJSONString(json);
	}

	public Bundle toBundle() {

		Bundle bundle = new Bundle();

		if (from != null) {
			bundle.putString("from", from);
		}

		if (key != null) {
			bundle.putString("collapse_key", key);
		}

		bundle.putString("msg", toJSONString());

		return bundle;
	}

	public String toJSONString() {
		return toJSONObject().toString();
	}

	/**
	 * A null value makes JSONObject.put drop the key, so such entries are missing from the JSON.
	 */
	public JSONObject toJSONObject() {

		JSONObject obj = new JSONObject();
		Iterator<String> iter = messages.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = (String) messages.get(key);
			try {
				obj.put(key, value);
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage(), e);
			}
		}
		return obj;
	}

	/**
	 * Anything other than a JSON object at the top level, such as an array, is ignored; malformed
	 * text is only logged.
	 */
	public void fromJSONString(String json) {
		if (json == null) {
			return;
		}

		JSONTokener toker = new JSONTokener(json);

		try {

			Object obj = toker.nextValue();
			if (obj instanceof JSONObject) {
				fromJSONObject((JSONObject) obj);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * getString turns numbers and booleans into text, e.g. 7 becomes "7"; a duplicate key
	 * overwrites the earlier value.
	 */
	public void fromJSONObject(JSONObject obj) {

		Iterator<String> iter = obj.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = null;
			try {
				value = obj.getString(key);
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage(), e);
			}
			messages.put(key, value);
		}
	}

	public String getFrom() {
		return from;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Map<String, String> getMessages() {
		return messages;
	}
}
