/*
 * Plugin that drives the system Vibrator from "play" and "stop" commands. For play, execute reads
 * the "turn" and "delay" strings. play_native repeats the comma-separated delay list turn times,
 * parses the result into a pattern for Vibrator.vibrate, and emits "_onplay" first. stop cancels
 * the vibrator kept in a static field by the last play and always emits "_onstop".
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.os.Vibrator;

import com.talrifen.Native;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Vibrate extends TalrifenPlugin {

	private static String LOG_TAG = "Vibrator";
	/**
	 * Static and shared by all instances; it stays null until play_native runs, so stop only
	 * cancels after a play.
	 */
	private static Vibrator vibrator = null;

	public Vibrate(String objectId) {
		super(objectId);
	}

	@Override
	public void init(JSONObject paramObject) {
	}

	@Override
	public void release(JSONObject paramObject) {
	}

	@Override
	public void execute(String method, JSONObject paramObject) {
		Log.w(LOG_TAG, "execute paramObject:" + paramObject.toString());

		// Method names other than "play" and "stop" are ignored.
		if (method.equals("play")) {
			String turn = "";
			String delay = "";
			try {
				JSONObject params = paramObject.getJSONObject("params");
				turn = params.getString("turn");
				delay = params.getString("delay");
			} catch (JSONException e) {
				e.printStackTrace();
				// If "turn" or "delay" is missing, it returns without vibrating or sending any
				// event.
				return;
			}
			play(turn, delay);
		} else if (method.equals("stop")) {
			stop();
		}
	}

	private void play(String turn, String delay) {
		Log.w(LOG_TAG, "play turn:" + turn + " delay :");
		play_native(turn, delay);
	}

	public void play_native(String turn, String delay) {
		vibrator = (Vibrator) getManager().getActivity().getSystemService(Context.VIBRATOR_SERVICE);

		// "_onplay" is sent before validation, so it fires even when turn or delay is null.
		Native.SendDeviceEvent(this.getObjectId(), "_onplay", "{}" );

		if( turn == null || delay == null) return;

		// A turn that is not numeric keeps this default of one repetition.
		int repeatcount = 1;
		try {
			repeatcount = Integer.valueOf(turn.trim()).intValue();
		}
		catch (NumberFormatException e) { /* ignore */ }

		// For example, turn "2" and delay "100,200" build "100,200,100,200", which gives the
		// pattern: wait 100, vibrate 200, pause 100, vibrate 200.
		StringBuilder delayString = new StringBuilder(delay);
		for (int i = 0; i < repeatcount - 1; i++) {
			delayString.append(",");
			delayString.append(delay);
		}

		String patternsString[] = delayString.toString().split(",");
		long patterns[] = new long[patternsString.length];
		for (int i = 0; i < patterns.length; i++) {
			String value = patternsString[i];
			// An entry that does not parse, such as "a" or an empty piece, becomes 0.
			patterns[i] = 0;
			try {
				patterns[i] = Long.valueOf(value.trim()).longValue();
			} catch (NumberFormatException e) { /* ignore */ }
		}

		// A repeat index of -1 plays the pattern once. A turn of 0 or less skips the append loop
		// and uses index 0, so the single delay list loops until stop cancels it.
		if (repeatcount > 0) {
			vibrator.vibrate(patterns, -1);
		} else {
			vibrator.vibrate(patterns, 0);
		}
	}

	public void stop() {
		if (vibrator != null) {
			vibrator.cancel();
		}
		Native.SendDeviceEvent( this.getObjectId(), "_onstop", "{}" );
	}

	/**
	 * Sends "_onplay" with an empty object; jsonObj is only logged.
	 */
	public void sendevent() {
		JSONObject jsonObj = new JSONObject();
		Log.w(LOG_TAG, "sendevent jsonObj : " + jsonObj.toString());
		Native.SendDeviceEvent( this.getObjectId(), "_onplay", "{}" );
	}
}
