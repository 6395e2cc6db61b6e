package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

	@Test
	public void activityStartsTheEngineWithTheIntentsValues() {
		start("run()");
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
}
