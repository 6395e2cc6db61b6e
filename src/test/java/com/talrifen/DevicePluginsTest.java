package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.talrifen.deviceAPI.SmsReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Device plugins, part 2, each called through execMobileAPI on the running TalrifenActivity. */
public class DevicePluginsTest extends EngineTestCase {

	private void api(String id, String div, String method, String params) throws Exception {
		layout().execMobileAPI("{\"id\":\"" + id + "\",\"div\":\"" + div + "\",\"method\":\"" + method + "\",\"params\":" + params + "}");
	}

	/** Waits for an engine line with the prefix and returns what follows the prefix. */
	private String payload(String prefix) throws Exception {
		String line = awaitEngine(prefix);
		assertNotNull(prefix + " in " + engine(), line);
		return line.substring(prefix.length() + 1);
	}

	/** Waits for the n-th (from 1) engine line with the prefix and returns its JSON. */
	private JSONObject nth(String prefix, int n) throws Exception {
		assertTrue(prefix + " #" + n + " in " + engine(), waitFor(() -> engine(prefix).size() >= n));
		return new JSONObject(engine(prefix).get(n - 1).substring(prefix.length() + 1));
	}

	@Test
	public void sqlOpensUpdatesQueriesAndRollsBack() throws Exception {
		startRuntime();
		api("db1", "SQLConnection", "constructor", "{}");
		api("db1", "SQLConnection", "asyncOpen", "{\"datasource\":\"app.db\",\"openflag\":\"1\",\"EnvironmentPath\":\"1\",\"busytimeout\":\"0\"}");
		assertEquals(5, nth("SendDeviceEvent db1 _onsuccess", 1).getInt("reason"));
		api("st1", "SQLStatement", "constructor", "{}");
		api("st1", "SQLStatement", "set_SQLConnection", "{\"connectionID\":\"db1\"}");
		api("st1", "SQLStatement", "executeUpdate", "{\"query\":\"CREATE TABLE t (id INTEGER, name TEXT)\"}");
		api("st1", "SQLStatement", "executeUpdate", "{\"query\":\"INSERT INTO t VALUES (:id, :name)\","
				+ "\"parameters\":{\"id\":{\"type\":2,\"value\":1},\"name\":{\"value\":\"Kim\"}}}");
		api("st1", "SQLStatement", "executeUpdate", "{\"query\":\"INSERT INTO t VALUES (:id, :name)\",\"paramdataset\":"
				+ "{\"columnInfos\":[{\"name\":\"id\",\"type\":2},{\"name\":\"name\",\"type\":1}],\"rows\":[{\"id\":2,\"name\":\"Lee\"},{\"id\":3,\"name\":\"Park\"}]}}");
		assertEquals(8, nth("SendDeviceEvent st1 _onsuccess", 3).getInt("reason"));

		api("db1", "SQLConnection", "begin", "{}");
		api("st1", "SQLStatement", "executeUpdate", "{\"query\":\"DELETE FROM t\"}");
		api("db1", "SQLConnection", "rollback", "{}");
		assertEquals(6, nth("SendDeviceEvent db1 _onsuccess", 3).getInt("reason"));

		api("st1", "SQLStatement", "executeQuery", "{\"query\":\"SELECT id, name FROM t ORDER BY id\"}");
		JSONObject result = nth("SendDeviceEvent st1 _onsuccess", 5);
		assertEquals(7, result.getInt("reason"));
		JSONArray rows = result.getJSONObject("returnvalue").getJSONArray("rows");
		assertEquals(3, rows.length());
		assertEquals("Lee", rows.getJSONObject(1).getString("name"));
		assertEquals("id", result.getJSONObject("returnvalue").getJSONArray("columnInfos").getJSONObject(0).getString("name"));

		api("st1", "SQLStatement", "executeQuery", "{\"query\":\"SELECT * FROM missing\"}");
		assertEquals(1210, nth("SendDeviceEvent st1 _onerror", 1).getInt("errorcode"));
		api("st1", "SQLStatement", "close", "{}");
		assertEquals(9, nth("SendDeviceEvent st1 _onsuccess", 6).getInt("reason"));

		api("db2", "SQLConnection", "constructor", "{}");
		api("db2", "SQLConnection", "asyncOpen", "{\"datasource\":\"../outside.db\",\"openflag\":\"1\",\"EnvironmentPath\":\"1\",\"busytimeout\":\"0\"}");
		assertEquals(1206, nth("SendDeviceEvent db2 _onerror", 1).getInt("errorcode"));
	}

	private static void sms(String address, String body, int type) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", 1700000000000L);
		values.put("type", type);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms"), values);
	}

	private static byte[] hex(String s) {
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	@Test
	public void smsSendsListsDeletesAndReceives() throws Exception {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
		startRuntime();
		sms("01011112222", "first", 1);
		sms("01033334444", "second", 2);
		api("s1", "Sms", "constructor", "{}");

		api("s1", "Sms", "readMessageList", "{}");
		JSONArray list = new JSONArray(payload("SendDeviceEvent s1 _onreadmessagelist"));
		assertEquals(2, list.length());
		assertEquals("send", new JSONObject(list.getString(1)).getString("type"));

		api("s1", "Sms", "sendMessage", "{\"number\":\"01055556666\",\"msg\":\"hi\"}");
		assertTrue(waitFor(() -> shadowOf(runtime.get()).peekNextStartedActivity() != null));
		Intent compose = shadowOf(runtime.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, compose.getAction());
		assertEquals("smsto:01055556666", compose.getDataString());
		assertEquals("hi", compose.getStringExtra("sms_body"));
		sms("01055556666", "hi", 2);
		JSONObject sent = new JSONObject(payload("SendDeviceEvent s1 _onsendmessage"));
		assertEquals("3", sent.getString("smsid"));

		api("s1", "Sms", "deleteMessage", "{\"id\":1}");
		assertEquals("first", nth("SendDeviceEvent s1 _ondeletemessage", 1).getString("message"));
		api("s1", "Sms", "deleteMessage", "{\"id\":99}");
		assertEquals("2000", nth("SendDeviceEvent s1 _onerror", 1).getString("errorcode"));

		api("s1", "Sms", "recvStart", "{}");
		idle(100);
		sms("+821012345678", "Hello", 1);
		Intent delivered = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] {hex("00040C9128012143658700006221612143000005C8329BFD06")}).putExtra("format", "3gpp");
		new SmsReceiver().onReceive(app, delivered);
		idle(2100);
		JSONObject received = nth("SendDeviceEvent s1 _onrecvmessage", 1);
		assertEquals("+821012345678", received.getString("phonenumber"));
		assertEquals("Hello", received.getString("message"));
		assertEquals("4", received.getString("smsid"));
	}

	@Test
	public void cameraAndAlbumResultsAreSavedUnderTheAppAndReported() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		startRuntime();
		api("cam", "Camera", "constructor", "{}");
		String options = "\"quality\":\"80\",\"width\":\"40\",\"height\":\"30\",\"encodingType\":\"PNG\",\"gettype\":\"1\"";
		api("cam", "Camera", "takePicture", "{" + options + ",\"usegallery\":false}");
		assertTrue(waitFor(() -> shadowOf(runtime.get()).peekNextStartedActivityForResult() != null));
		ShadowActivity.IntentForResult capture = shadowOf(runtime.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(3, capture.requestCode);
		File shot = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		runtime.get().onActivityResult(3, Activity.RESULT_OK, null);
		JSONObject captured = new JSONObject(payload("SendDeviceEvent cam _oncapture"));
		assertTrue(captured.toString(), captured.getString("url").startsWith("%USERAPP%pics/"));
		String saved = captured.getString("url").substring("%USERAPP%".length());
		assertTrue(new File(TalrifenResourceManager.getInstance().getAppPath(), saved).exists());
		assertEquals(40, captured.getInt("imagewidth"));
		assertTrue(captured.getString("imagedata").startsWith("iVBOR"));
		assertTrue("the capture is not kept in the gallery", !shot.exists());

		runtime.get().onActivityResult(3, Activity.RESULT_CANCELED, null);
		assertEquals("8001", nth("SendDeviceEvent cam _onerror", 1).getString("errorcode"));

		api("pick", "ImagePicker", "constructor", "{}");
		api("pick", "ImagePicker", "open", "{" + options + "}");
		assertTrue(waitFor(() -> shadowOf(runtime.get()).peekNextStartedActivityForResult() != null));
		assertEquals(Intent.ACTION_PICK, shadowOf(runtime.get()).getNextStartedActivityForResult().intent.getAction());
		File picked = new File(app.getExternalFilesDir(null), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		runtime.get().onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertTrue(new JSONObject(payload("SendDeviceEvent pick _onsuccess")).getString("url").startsWith("%USERAPP%pics/"));
	}
}
