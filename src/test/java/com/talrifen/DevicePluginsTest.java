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
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.talrifen.plugin.TalrifenPluginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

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
		app.sendBroadcast(delivered);
		long start = System.nanoTime();
		idle(100);
		assertTrue("the UI thread doesn't wait for the inbox", System.nanoTime() - start < 2_000_000_000L);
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
		assertTrue("the capture is not kept in the gallery", waitFor(() -> !shot.exists()));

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

	@Test
	public void soundPlaysAFileAndTheRecorderWritesOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		startRuntime();
		File dir = new File(app.getFilesDir(), "TALRIFEN");
		dir.mkdirs();
		Files.write(new File(dir, "song.mp3").toPath(), new byte[] {1, 2, 3});

		api("snd", "Sound", "constructor", "{}");
		api("snd", "Sound", "load", "{\"target\":\"song.mp3\",\"EnvironmentPath\":\"1\"}");
		assertTrue(payload("SendDeviceEvent snd _onload").contains("song.mp3"));
		api("snd", "Sound", "play", "{\"repeatcount\":\"-1\",\"repeatstartpos\":\"-1\",\"repeatstoppos\":\"-1\","
				+ "\"playingeventtime\":\"0\",\"intervaltimestate\":\"0\"}");
		assertNotNull(payload("SendDeviceEvent snd _onplay"));
		api("snd", "Sound", "movePos", "{\"desttime\":\"2000\"}");
		assertNotNull(payload("SendDeviceEvent snd _onmovepos"));
		api("snd", "Sound", "stop", "{}");
		assertNotNull(payload("SendDeviceEvent snd _onstop"));
		api("snd", "Sound", "load", "{\"target\":\"missing.mp3\",\"EnvironmentPath\":\"1\"}");
		assertEquals("1001", nth("SendDeviceEvent snd _onerror", 1).getString("errorcode"));

		api("rec", "AudioRecorder", "constructor", "{}");
		api("rec", "AudioRecorder", "recordingStart", "{\"audiofile\":\"memo.m4a\",\"samplerate\":\"16000\",\"channelconfig\":\"1\","
				+ "\"audioFormat\":\"MP3\",\"EnvironmentPath\":\"1\",\"intervaltimestate\":\"0\",\"playingeventtime\":\"0\"}");
		MediaRecorder recorder = ReflectionHelpers.getField(TalrifenPluginManager.getInstance().getPluginObject("rec"), "recorder");
		assertTrue(waitFor(() -> shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING));
		Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), new byte[] {4, 5, 6});
		api("rec", "AudioRecorder", "recordingStop", "{}");
		assertNotNull(payload("SendDeviceEvent rec _onstop"));
		assertTrue(engine("SendDeviceEvent rec _onrecording").size() >= 1);
		assertTrue(new File(dir, "memo.mp3").exists());
	}

	private static String contact(String name, String phone, String email) {
		return "{\"contactname\":{\"displayname\":\"" + name + "\",\"givenname\":\"" + name + "\"},"
				+ "\"phonenumbers\":[{\"value\":\"" + phone + "\",\"type\":\"6\",\"label\":\"\"}],"
				+ "\"emails\":[{\"value\":\"" + email + "\",\"type\":\"1\",\"label\":\"\"}],\"note\":\"met in " + name + "\"}";
	}

	@Test
	public void contactsAreAppendedQueriedUpdatedAndRemoved() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
		startRuntime();
		api("ct", "ContactSet", "constructor", "{}");
		api("ct", "ContactSet", "append", contact("Alice", "01011112222", "alice@example.com"));
		JSONObject alice = new JSONArray(payload("SendDeviceEvent ct _onsuccess")).getJSONObject(0).getJSONObject("contacts");
		assertEquals("Alice", alice.getJSONObject("contactname").getString("displayname"));
		assertEquals("01011112222", alice.getJSONArray("phonenumbers").getJSONObject(0).getString("value"));
		assertEquals("6", alice.getJSONArray("phonenumbers").getJSONObject(0).getString("type"));
		api("ct", "ContactSet", "append", contact("Bob", "01033334444", "bob@example.com"));
		waitFor(() -> engine("SendDeviceEvent ct _onsuccess").size() >= 2);

		api("ct", "ContactSet", "update", "{\"uniqueid\":1,\"note\":\"moved\",\"phonenumbers\":[{\"value\":\"0109999\",\"type\":\"4\"}]}");
		assertTrue(waitFor(() -> engine("SendDeviceEvent ct _onsuccess").size() >= 3));
		JSONObject updated = new JSONArray(engine("SendDeviceEvent ct _onsuccess").get(2).substring(30)).getJSONObject(0).getJSONObject("contacts");
		assertEquals("moved", updated.getString("note"));
		assertEquals("0109999", updated.getJSONArray("phonenumbers").getJSONObject(0).getString("value"));
		assertEquals("Alice", updated.getJSONObject("contactname").getString("displayname"));

		// A ContactSet reads the device's contacts when it is made, so a new one sees them all.
		clearEngine();
		api("cq", "ContactSet", "constructor", "{}");
		long loaded = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > loaded);
		api("cq", "ContactSet", "query", "{\"strQueryInfo\":\"all:Bob\",\"nResultCnt\":\"-1\"}");
		String found = payload("SendDeviceEvent cq _onsuccess");
		assertTrue(found, found.contains("01033334444") && !found.contains("0109999"));
		api("cq", "ContactSet", "query", "{\"strQueryInfo\":\"contactname:A*;phonenumbers:*9999\",\"nResultCnt\":\"-1\"}");
		assertTrue(waitFor(() -> engine("SendDeviceEvent cq _onsuccess").size() >= 2));
		assertTrue(engine("SendDeviceEvent cq _onsuccess").get(1).contains("Alice"));

		api("cq", "ContactSet", "remove", "{\"strUniqueID\":\"2\"}");
		assertTrue(waitFor(() -> engine("SendDeviceEvent cq _onsuccess").size() >= 3));
		assertTrue(engine("SendDeviceEvent cq _onsuccess").get(2).contains("Bob"));
		android.database.Cursor left = RuntimeEnvironment.getApplication().getContentResolver().query(
				android.provider.ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
		assertEquals(1, left.getCount());
		api("cq", "ContactSet", "remove", "{\"strUniqueID\":\"7\"}");
		assertEquals("9001", nth("SendDeviceEvent cq _onerror", 1).getString("errorcode"));
	}
}
