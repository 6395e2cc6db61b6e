package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talrifen.deviceAPI.FileDialogActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

/** The device plugins, each called through execMobileAPI on the running TalrifenActivity. */
public class PluginsTest extends EngineTestCase {

	private final Application app = RuntimeEnvironment.getApplication();

	private void api(String id, String div, String method, String params) throws Exception {
		layout().execMobileAPI("{\"id\":\"" + id + "\",\"div\":\"" + div + "\",\"method\":\"" + method + "\",\"params\":" + params + "}");
	}

	/** The next activity the runtime starts, passing over permission requests. */
	private Intent awaitStarted() throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			Intent started = shadowOf(runtime.get()).getNextStartedActivity();
			if (started != null && !String.valueOf(started.getAction()).endsWith("REQUEST_PERMISSIONS")) {
				return started;
			}
			idle(20);
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void callAsksForItsPermissionThenDialsOrCalls() throws Exception {
		startRuntime();
		api("c1", "Call", "constructor", "{}");
		api("c1", "Call", "sendCall", "{\"telNo\":\"0101234#\",\"bAuto\":true}");
		waitFor(() -> shadowOf(runtime.get()).getLastRequestedPermission() != null);
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(runtime.get()).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(shadowOf(runtime.get()).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
		assertNull("nothing runs before the answer", shadowOf(runtime.get()).getNextStartedActivity());

		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		runtime.get().onRequestPermissionsResult(255, new String[] {Manifest.permission.CALL_PHONE}, new int[] {0});
		Intent call = awaitStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0101234%23", call.getDataString());

		api("c1", "Call", "sendCall", "{\"telNo\":\"112\",\"bAuto\":false}");
		assertEquals(Intent.ACTION_DIAL, awaitStarted().getAction());
	}

	@Test
	public void aDeniedPluginPermissionRunsNothing() throws Exception {
		startRuntime();
		api("c1", "Call", "constructor", "{}");
		api("c1", "Call", "sendCall", "{\"telNo\":\"112\",\"bAuto\":true}");
		waitFor(() -> shadowOf(runtime.get()).getLastRequestedPermission() != null);
		runtime.get().onRequestPermissionsResult(255, new String[] {Manifest.permission.CALL_PHONE}, new int[] {-1});
		idle(100);
		assertTrue(shadowOf(runtime.get()).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
		assertNull(shadowOf(runtime.get()).getNextStartedActivity());
	}

	@Test
	public void browserOpensTheUrl() throws Exception {
		startRuntime();
		api("0", "Browser", "open", "{\"url\":\"http://127.0.0.1/page.html\"}");
		Intent view = awaitStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/page.html", view.getDataString());
	}

	@Test
	public void vibratorPlaysThePatternAndStops() throws Exception {
		startRuntime();
		api("v1", "Vibrator", "constructor", "{}");
		api("v1", "Vibrator", "play", "{\"turn\":\"2\",\"delay\":\"100,200\"}");
		assertNotNull(awaitEngine("SendDeviceEvent v1 _onplay"));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		waitFor(() -> shadowOf(vibrator).isVibrating());
		assertEquals(4, shadowOf(vibrator).getPattern().length);
		api("v1", "Vibrator", "stop", "{}");
		assertNotNull(awaitEngine("SendDeviceEvent v1 _onstop"));
	}

	@Test
	public void accelerationSendsOneLowPassReading() throws Exception {
		startRuntime();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sm);
		shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		api("a1", "Acceleration", "constructor", "{}");
		api("a1", "Acceleration", "getCurrentAcceleration", "{\"Accuracy\":\"2\"}");
		waitFor(() -> !shadow.getListeners().isEmpty());
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				new float[] {10f, 0f, 5f}).build());
		JSONObject reading = new JSONObject(awaitEngine("SendDeviceEvent a1 _onrecvsuccess").substring("SendDeviceEvent a1 _onrecvsuccess ".length()));
		assertEquals(2.0, Double.parseDouble(reading.getString("xpos").trim()), 1e-4);
		assertEquals(1.0, Double.parseDouble(reading.getString("zpos").trim()), 1e-4);
		assertEquals(2, reading.getInt("accuracy"));
		assertTrue("one reading, then the listener is gone", shadow.getListeners().isEmpty());
	}

	@Test
	public void networkReachabilityComesFromAnHttpGet() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/up") ? 200 : 404, -1);
			exchange.close();
		});
		server.start();
		try {
			startRuntime();
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
			shadowOf(cm).setActiveNetworkInfo(wifi);
			String host = "127.0.0.1:" + server.getAddress().getPort();
			api("n1", "Network", "constructor", "{}");
			api("n1", "Network", "isReachable", "{\"url\":\"" + host + "/up\"}");
			assertTrue(awaitEngine("SendDeviceEvent n1 _onrecvsuccess").contains("\"availabletype\""));
			api("n1", "Network", "isReachable", "{\"url\":\"http://" + host + "/down\"}");
			assertTrue(awaitEngine("SendDeviceEvent n1 _onrecverror").contains("6001"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void geolocationSendsTheCurrentPositionOrItsErrors() throws Exception {
		startRuntime();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		api("g1", "Geolocation", "constructor", "{}");
		api("g1", "Geolocation", "getCurrentPosition", "{\"Accuracy\":\"1\",\"Timeout\":\"1000\"}");
		assertTrue(awaitEngine("SendDeviceEvent g1 _onrecverror").contains("4003"));

		clearEngine();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		api("g1", "Geolocation", "getCurrentPosition", "{\"Accuracy\":\"1\",\"Timeout\":\"5000\"}");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.0);
		fix.setTime(1234L);
		waitFor(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		shadowOf(lm).simulateLocation(fix);
		JSONObject position = new JSONObject(awaitEngine("SendDeviceEvent g1 _onrecvsuccess").substring("SendDeviceEvent g1 _onrecvsuccess ".length()));
		assertEquals(37.5, position.getJSONObject("coords").getDouble("latitude"), 0);
		assertEquals("1", position.getString("sourcetype"));
		assertEquals(1234L, position.getLong("timestamp"));
	}

	@Test
	public void externalApiChecksAppsAndExchangesBroadcasts() throws Exception {
		startRuntime();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = runtime.get().getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		api("e1", "ExternalAPI", "constructor", "{}");
		api("e1", "ExternalAPI", "isAccessible", "{\"appID\":\"com.example.other\"}");
		assertNotNull(awaitEngine("SendDeviceEvent e1 _onsuccess"));
		api("e1", "ExternalAPI", "isAccessible", "{\"appID\":\"com.example.none\"}");
		assertTrue(awaitEngine("SendDeviceEvent e1 _onerror").contains("1601"));

		api("e1", "ExternalAPI", "execExtAPI", "{\"recvID\":\"r1\",\"appID\":\"com.example.other\",\"apiname\":\"sum\",\"params\":\"1,2\"}");
		waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.example.other.extAPI", sent.getAction());
		assertEquals("com.talrifen.extAPI", sent.getStringExtra("sender"));
		assertEquals("sum", sent.getStringExtra("apiname"));

		app.sendBroadcast(new Intent("com.talrifen.extAPI").putExtra("recvID", "r1").putExtra("recvdata", "3"));
		idle(10);
		String received = awaitEngine("SendDeviceEvent e1 _onrecvdata");
		assertTrue(received, received.contains("\"recvdata\":\"3\""));
	}

	/** The first engine line that contains the text. */
	private String event(String text) {
		for (String line : engine()) {
			if (line.contains(text)) {
				return line;
			}
		}
		return null;
	}

	@Test
	public void virtualFileWritesReadsListsAndRemoves() throws Exception {
		startRuntime();
		api("f1", "VirtualFile", "constructor", "{}");
		api("f1", "VirtualFile", "createDirectory", "{\"strPath\":\"docs/a\",\"bAllCreate\":true,\"EnvironmentPath\":1}");
		awaitEngine("SendDeviceEvent f1 _onsuccess");
		api("f1", "VirtualFile", "open", "{\"strFilename\":\"docs/a/note.txt\",\"nOptions\":\"2\",\"nFiletype\":\"256\",\"EnvironmentPath\":1}");
		api("f1", "VirtualFile", "write", "{\"varData\":\"line one\\nline two\",\"strCharset\":\"utf-8\"}");
		api("f1", "VirtualFile", "close", "{}");
		api("f1", "VirtualFile", "getFileSize", "{\"strPath\":\"docs/a/note.txt\",\"EnvironmentPath\":1}");
		waitFor(() -> engine("SendDeviceEvent f1 _onsuccess").size() >= 5);
		File note = new File(app.getFilesDir(), "TALRIFEN/docs/a/note.txt");
		assertEquals("line one\nline two", new String(Files.readAllBytes(note.toPath()), "utf-8"));
		assertTrue(engine("SendDeviceEvent f1 _onsuccess").get(4).contains("\"filesize\""));

		api("f1", "VirtualFile", "open", "{\"strFilename\":\"docs/a/note.txt\",\"nOptions\":\"1\",\"nFiletype\":\"256\",\"EnvironmentPath\":1}");
		api("f1", "VirtualFile", "readLine", "{\"strDelimeter\":\"\",\"strCharset\":\"utf-8\"}");
		api("f1", "VirtualFile", "close", "{}");
		assertTrue(waitFor(() -> event("\"textdata\":\"line one\"") != null));

		api("f1", "VirtualFile", "remove", "{\"strFilePath\":\"docs/a/note.txt\",\"EnvironmentPath\":1}");
		api("f1", "VirtualFile", "isExist", "{\"strPath\":\"docs/a/note.txt\",\"EnvironmentPath\":1}");
		assertTrue(waitFor(() -> event("\"fileisexist\"") != null));
		assertTrue(event("\"fileisexist\""), event("\"fileisexist\"").contains("\"fileisexist\":false"));
		assertTrue(!note.exists());

		clearEngine();
		api("f1", "VirtualFile", "open", "{\"strFilename\":\"missing.txt\",\"nOptions\":\"1\",\"nFiletype\":\"256\",\"EnvironmentPath\":1}");
		assertNotNull(awaitEngine("SendDeviceEvent f1 _onerror"));
	}

	@Test
	public void fileDialogSavesUnderTheChosenNameOrIsCancelled() throws Exception {
		startRuntime();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		api("d1", "FileDialog", "constructor", "{}");
		api("d1", "FileDialog", "open", "{\"strTitle\":\"Save\",\"constOpenMode\":2,\"strInitialPath\":\"\",\"defaultextension\":true,"
				+ "\"filter\":\"Text|*.txt|\",\"filterindex\":0,\"strFileName\":\"memo\",\"EnvironmentPath\":2}");
		Intent open = awaitStarted();
		assertEquals(FileDialogActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("constOpenMode", 0));

		FileDialogActivity dialog = Robolectric.buildActivity(FileDialogActivity.class, open).setup().get();
		View root = dialog.getWindow().getDecorView();
		find(root, EditText.class, null).setText("memo");
		find(root, Button.class, "OK").performClick();
		JSONObject closed = new JSONObject(awaitEngine("SendDeviceEvent d1 _onclose").substring("SendDeviceEvent d1 _onclose ".length()));
		assertEquals(2, closed.getInt("reason"));
		String file = closed.getJSONArray("virtualfiles").getJSONObject(0).toString();
		assertTrue(file, file.contains("\"filename\":\"memo.txt\"") && file.contains("\"fullpath\":\"%SD_CARD%"));

		clearEngine();
		FileDialogActivity again = Robolectric.buildActivity(FileDialogActivity.class, open).setup().get();
		find(again.getWindow().getDecorView(), Button.class, "Cancel").performClick();
		assertTrue(awaitEngine("SendDeviceEvent d1 _onclose").contains("\"reason\":0"));

		api("d1", "FileDialog", "open", "{\"strTitle\":\"Open\",\"constOpenMode\":1,\"strInitialPath\":\"/docs\",\"defaultextension\":true,"
				+ "\"filter\":\"Text|*.txt|\",\"filterindex\":0,\"strFileName\":\"\",\"EnvironmentPath\":2}");
		assertTrue(awaitStarted().getStringExtra("filePath").endsWith("/docs/"));
	}
}
