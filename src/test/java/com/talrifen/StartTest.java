package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.view.TalrifenLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class StartTest extends EngineTestCase {

	private ActivityController<TalrifenActivity> start(String script) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalrifenActivity.class);
		intent.putExtra("StartupURL", "http://127.0.0.1/app/start.xadl");
		intent.putExtra("ProjectURL", "http://127.0.0.1/app/");
		intent.putExtra("StartupFilename", "start.xadl");
		if (script != null) {
			intent.putExtra("script", script);
		}
		return Robolectric.buildActivity(TalrifenActivity.class, intent).setup();
	}

	private static TalrifenLayout layout(ActivityController<TalrifenActivity> c) {
		return (TalrifenLayout) c.get().findViewById(TalrifenResourceManager.getInstance().getResourceID(4, "id"));
	}

	@Test
	public void activityStartsTheEngineWithTheIntentsValues() {
		TalrifenResourceManager.createInstance(RuntimeEnvironment.getApplication()).getConfig().getApplicationConfig().setTheme("light");
		ActivityController<TalrifenActivity> c = start("run()");
		// The config's light theme reaches the window: its status bar is Material Light's grey, not the manifest theme's black.
		assertEquals(0xff757575, c.get().getWindow().getStatusBarColor());
		assertEquals(1, engine("setupJNIHelper").size());
		assertEquals(1, engine("setupAssetManager").size());
		assertEquals("startupPlatform false", engine("startupPlatform").get(0));
		String load = engine("loadApplication").get(0);
		assertTrue(load, load.contains("\"startupurl\":\"http:\\/\\/127.0.0.1\\/app\\/start.xadl\""));
		assertTrue(load, load.contains("\"startupfilename\":\"start.xadl\""));
		assertEquals("SendApplicationEvent _callscript (function() { application.run(); })();",
				engine("SendApplicationEvent _callscript").get(0));
		assertEquals(1, engine("resumePlatform").size());
	}

	@Test
	public void lifecycleReachesTheEngineAndDestroyReleasesThePlugins() throws Exception {
		ActivityController<TalrifenActivity> c = start(null);
		assertTrue(engine("SendApplicationEvent _callscript").isEmpty());
		layout(c).execMobileAPI("{\"id\":\"n1\",\"div\":\"Network\",\"method\":\"constructor\",\"params\":{}}");
		assertNotNull(TalrifenPluginManager.getInstance().getPluginObject("n1"));
		clearEngine();
		c.pause();
		assertEquals(1, engine("pausePlatform").size());
		c.resume();
		assertEquals(1, engine("resumePlatform").size());
		c.get().callScript("refresh()");
		assertEquals("SendApplicationEvent _callscript (function() { application.refresh(); })();", engine("SendApplicationEvent").get(0));
		c.pause().stop().destroy();
		Thread.sleep(300);
		assertEquals(1, engine("Finish").size());
		assertEquals(1, engine("Shutdown").size());
		assertNull(TalrifenPluginManager.getInstance().getPluginObject("n1"));
	}

	@Test
	public void fileChooserResultsReachFileUpload() throws Exception {
		ActivityController<TalrifenActivity> c = start(null);
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		File a = new File(dir, "a.txt");
		File b = new File(dir, "b.txt");
		Files.write(a.toPath(), "A".getBytes());
		Files.write(b.toPath(), "BB".getBytes());
		layout(c).findClick(true);
		Intent chooser = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		Intent multi = new Intent();
		ClipData clip = ClipData.newRawUri("files", Uri.fromFile(a));
		clip.addItem(new ClipData.Item(Uri.fromFile(b)));
		multi.setClipData(clip);
		c.get().onActivityResult(1004, Activity.RESULT_OK, multi);
		List<String> events = engine("SendFileUpDownEvent");
		assertEquals(2, events.size());
		assertTrue(events.get(0), events.get(0).matches("SendFileUpDownEvent on_select .*/upload/a.txt 1"));
		assertTrue(events.get(1), events.get(1).matches("SendFileUpDownEvent on_select .*/upload/b.txt 1"));

		c.get().onActivityResult(1005, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(a)));
		assertEquals(2, engine("SendFileUpDownEvent").size());
		c.get().onActivityResult(1005, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(b)));
		assertTrue(engine("SendFileUpDownEvent").get(2).matches("SendFileUpDownEvent on_select .*/upload/1/b.txt 2"));
	}

	@Test
	public void devicePermissionResultReportsEveryGroupsStatus() {
		ActivityController<TalrifenActivity> c = start(null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		c.get().onRequestPermissionsResult(200, new String[] {Manifest.permission.CAMERA}, new int[] {0});
		String event = engine("SendApplicationEvent on_fire_ondevicepermission").get(0);
		assertTrue(event, event.contains("\"reason\":200"));
		assertTrue(event, event.contains("\"camera\":1"));
		assertTrue(event, event.contains("\"sms\":0"));
	}
}
