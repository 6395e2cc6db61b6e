package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talrifen.util.Constant;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdatorTest extends EngineTestCase {
	private HttpServer server;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final List<String> requests = new ArrayList<String>();
	private ActivityController<TalrifenUpdatorActivity> launcher;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** A static HTTP server on 127.0.0.1 over the files map, as the update server. */
	private String serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			requests.add(name);
			byte[] body = files.get(name);
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static byte[] bootstrap(String updateurl, String version, String moreResources) {
		return ("{\"runtime\":{\"resource\":{\"Android\":{\"updateurl\":\"" + updateurl + "\",\"autoupdate\":\"manual\","
				+ "\"all\":{\"all\":{\"resources\":[{\"type\":\"Engine\",\"file\":\"app.zip\",\"targetpath\":\"./\",\"version\":\""
				+ version + "\"}" + moreResources + "]}}}}}}").getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] zip(String... nameAndText) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < nameAndText.length; i += 2) {
				zip.putNextEntry(new ZipEntry(nameAndText[i]));
				zip.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** Runs the launcher until it starts another activity or shows a dialog. */
	private Intent launch() throws InterruptedException {
		launcher = Robolectric.buildActivity(TalrifenUpdatorActivity.class).setup();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent started = shadowOf(launcher.get()).getNextStartedActivity();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			if (started != null || (dialog != null && dialog.isShowing())) {
				return started;
			}
			Thread.sleep(20);
		}
		return null;
	}

	private String app(String name) throws Exception {
		return new String(Files.readAllBytes(new File(TalrifenResourceManager.getInstance().getAppPath(), name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * First run from the APK's assets; the app asks for the update check (enableAutoUpdate); the
	 * installed bootstrap is pointed at the test server.
	 */
	private String installThenServe(String serverVersion, byte[] archive) throws Exception {
		Intent started = launch();
		TalrifenActivity runtime = Robolectric.buildActivity(TalrifenActivity.class, started).setup().get();
		((com.talrifen.view.TalrifenLayout) runtime.findViewById(TalrifenResourceManager.getInstance().getResourceID(4, "id")))
				.execMobileAPI("{\"id\":\"u1\",\"div\":\"Update\",\"method\":\"enableAutoUpdate\",\"params\":{}}");
		String url = serve();
		files.put(Constant.BOOTSTRAP_ANDROID_FILENAME, bootstrap(url, serverVersion, ""));
		files.put("app.zip", archive);
		Files.write(new File(TalrifenResourceManager.getInstance().getAppPath(), "start.json").toPath(), bootstrap(url, "1.0", ""));
		return url;
	}

	/** The user agrees to the offered update; returns the runtime's start once it is installed. */
	private Intent agreeToUpdate() throws InterruptedException {
		assertNull(launch());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent started = null;
		for (int i = 0; i < 100 && started == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			started = shadowOf(launcher.get()).getNextStartedActivity();
			Thread.sleep(20);
		}
		return started;
	}

	@Test
	public void firstRunInstallsTheAssetsArchiveAndStartsTheRuntime() throws Exception {
		Intent started = launch();
		assertNotNull(started);
		assertEquals(TalrifenActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(app("start.xadl").contains("<ADL"));
		assertTrue(app("start.json").contains("app.zip"));
		assertTrue(app("ArchiveInfo.xml").contains("version=\"1.0\""));
		assertTrue(app("resource.xml").contains("path=\"start.xadl\" size=\"109\""));
		assertTrue(app("archivefiles.js").contains("\"path\":\"start.xadl\",\"size\":109"));
	}

	@Test
	public void aHigherVersionIsDownloadedInstalledAndRecordedAfterTheUserAgrees() throws Exception {
		installThenServe("2.0", zip("Include_Files.txt", "start.xadl\nnews.xfdl\n", "start.xadl", "<ADL v2/>", "news.xfdl", "<FDL/>"));
		assertNotNull(agreeToUpdate());
		assertTrue(requests.contains("app.zip"));
		assertEquals("<ADL v2/>", app("start.xadl"));
		assertEquals("<FDL/>", app("news.xfdl"));
		assertTrue(app("resource.xml").contains("path=\"start.xadl\" size=\"9\""));
		assertTrue(app("resource.xml").contains("path=\"news.xfdl\" size=\"6\""));
		assertTrue(app("ArchiveInfo.xml").contains("version=\"2.0\""));
	}

	@Test
	public void anUpdatedFontArchiveGoesToItsFolderWhichTheEngineGetsForCustomFonts() throws Exception {
		String url = installThenServe("2.0", zip("start.xadl", "<ADL v2/>"));
		files.put(Constant.BOOTSTRAP_ANDROID_FILENAME, bootstrap(url, "2.0",
				",{\"type\":\"Font\",\"file\":\"font.zip\",\"targetpath\":\"fonts/\",\"version\":\"1.0\"}"));
		files.put("font.zip", zip("Include_Files.txt", "Nanum.ttf\n", "Nanum.ttf", "font data"));
		assertNotNull(agreeToUpdate());
		assertEquals("font data", app("fonts/Nanum.ttf"));
		assertTrue(app("resource.xml").contains("archive-filename=\"font.zip\" path=\"Nanum.ttf\" size=\"9\""));
		String[] fonts = startRuntime().getCustomFontPath();
		assertEquals(1, fonts.length);
		assertEquals(new File(TalrifenResourceManager.getInstance().getAppPath(), "fonts").getPath(), new File(fonts[0]).getPath());
	}

	@Test
	public void anUpdateUrlWithAnAmpersandIsRecordedSoThatItReadsBack() throws Exception {
		String url = installThenServe("2.0", zip("start.xadl", "<ADL v2/>")) + "a&b/";
		files.put(Constant.BOOTSTRAP_ANDROID_FILENAME, bootstrap(url, "2.0", ""));
		files.put("a&b/app.zip", files.get("app.zip"));
		assertNotNull(agreeToUpdate());
		TalrifenTypeDefinition recorded = new TalrifenTypeDefinition();
		recorded.load(new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml"));
		assertEquals(url, recorded.getUpdateItem().getURL());
	}

	@Test
	public void theSameVersionIsNotDownloadedAndTheRuntimeStarts() throws Exception {
		installThenServe("1.0", zip("start.xadl", "<ADL v2/>"));
		assertNotNull(launch());
		assertTrue(requests.contains(Constant.BOOTSTRAP_ANDROID_FILENAME));
		assertFalse(requests.contains("app.zip"));
		assertTrue(app("start.xadl").contains("<ADL"));
	}

	@Test
	public void aBrokenArchiveEndsInUpdateFailWithoutStartingTheRuntime() throws Exception {
		installThenServe("2.0", "not a zip archive".getBytes(StandardCharsets.UTF_8));
		launch();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog dialog = null;
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			if (shadowOf(dialog).getMessage().toString().startsWith("The update failed.")) {
				break;
			}
			Thread.sleep(20);
		}
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("The update failed."));
		assertNull(shadowOf(launcher.get()).getNextStartedActivity());
	}
}
