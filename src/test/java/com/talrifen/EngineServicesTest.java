package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Pair;
import android.view.Display;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrifen.view.TalrifenLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

public class EngineServicesTest extends EngineTestCase {

	/** Waits for the dialog with the message, presses the button and waits for the asking thread. */
	private void answer(String message, int button, Thread asking) throws InterruptedException {
		awaitDialog(message).getButton(button).performClick();
		idle(10);
		asking.join(5000);
	}

	private AlertDialog awaitDialog(String message) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void alertAndConfirmWaitForTheUsersAnswerOffTheUiThread() throws Exception {
		TalrifenLayout layout = startRuntime();
		AtomicReference<Object> answer = new AtomicReference<Object>();
		Thread alert = new Thread(() -> answer.set(layout.alert("Title", "Saved")));
		alert.start();
		answer("Saved", AlertDialog.BUTTON_POSITIVE, alert);
		assertEquals(1, answer.get());

		Thread yes = new Thread(() -> answer.set(layout.confirm("Title", "Delete?", "question")));
		yes.start();
		answer("Delete?", AlertDialog.BUTTON_POSITIVE, yes);
		assertEquals(true, answer.get());

		Thread no = new Thread(() -> answer.set(layout.confirm("Title", "Leave?", "warning")));
		no.start();
		answer("Leave?", AlertDialog.BUTTON_NEGATIVE, no);
		assertEquals(false, answer.get());

		assertFalse("on the UI thread confirm answers at once", layout.confirm("Title", "Now?", "information"));
	}

	@Test
	public void messagesAndTheSplashShowWhatTheEngineSays() throws Exception {
		TalrifenLayout layout = startRuntime();
		layout.showMessage("Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());

		layout.showLoadingDialog("Loading forms");
		idle(10);
		assertTrue(texts(layout).contains("Loading forms"));
		layout.dismissLoadingDialog();
		idle(2000);
		assertFalse(texts(layout).contains("Loading forms"));
	}

	private static String texts(android.view.View view) {
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView && view.isShown()) {
			all.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	@Test
	public void timersKickTheEngineEachPeriodUntilDeleted() {
		TalrifenLayout layout = startRuntime();
		clearEngine();
		layout.insertNewTimer(7, 100, 250);
		layout.insertNewTimer(7, 100, 250);
		idle(800);
		assertEquals("a repeated id makes no second timer", 3, engine("IntervalKickTimer 100 7").size());
		layout.deleteTimer(7, 100);
		layout.deleteTimer(7, 555);
		idle(800);
		assertEquals(3, engine("IntervalKickTimer").size());

		layout.insertNewTimer(7, -1, 100);
		idle(300);
		assertEquals("id -1 is no timer", 3, engine("IntervalKickTimer").size());
	}

	@Test
	public void orientationIsSetAndRotationReported() {
		TalrifenLayout layout = startRuntime();
		int[][] orientations = {{0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}, {1, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
				{2, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE}, {3, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
				{9, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED}};
		for (int[] o : orientations) {
			layout.setOrientation(o[0]);
			assertEquals(o[1], runtime.get().getRequestedOrientation());
		}

		clearEngine();
		ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "+land");
		idle(10);
		assertEquals("SendSystemEvent _setOrientation 3 0", engine("SendSystemEvent _setOrientation").get(0));

	}

	@Test
	public void theAppFolderResourcesAndConnectionAnswerTheEngine() {
		TalrifenLayout layout = startRuntime();
		assertEquals(TalrifenResourceManager.getInstance().getAppPath(), layout.getUserAppPath());
		assertEquals("Loading, please wait…", layout.getResource(3, "string"));
		assertTrue(layout.isInternetConnection());
	}

	@Test
	public void fileDownloadNamesTheFileFromTheServerAndReportsItsEnd() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicReference<String> cookie = new AtomicReference<String>();
		AtomicReference<String> query = new AtomicReference<String>();
		server.createContext("/", exchange -> {
			cookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
			query.set(exchange.getRequestURI().getRawQuery());
			exchange.getResponseHeaders().add("Content-Disposition", exchange.getRequestURI().getPath().equals("/get")
					? "attachment; filename=\"report.pdf\"" : "attachment; filename=plan.txt; size=10");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			TalrifenLayout layout = startRuntime();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/get?id=7";
			assertEquals(1, layout.fileUpDownload(url, "SID=42"));
			assertEquals("SID=42", cookie.get());

			DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
			assertEquals(1, shadowOf(dm).getRequestCount());
			DownloadManager.Request request = shadowOf(dm).getRequest(0);
			assertEquals("report.pdf", shadowOf(request).getTitle().toString());
			assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/report.pdf"));
			assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<String, String>("Cookie", "SID=42")));

			shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
			idle(10);
			String event = engine("SendFileDownloadEvent").get(0);
			assertTrue(event, event.startsWith("SendFileDownloadEvent on_load -1 " + url));
			assertTrue(event, event.contains("\"status\":16"));

			// The query keeps its escapes, and the name ends where the next parameter starts.
			String escaped = "http://127.0.0.1:" + server.getAddress().getPort() + "/list?q=a%26b%3Dc";
			assertEquals(1, layout.fileUpDownload(escaped, null));
			assertEquals("q=a%26b%3Dc", query.get());
			assertEquals(escaped, shadowOf(shadowOf(dm).getRequest(1)).getUri().toString());
			assertEquals("plan.txt", shadowOf(shadowOf(dm).getRequest(1)).getTitle().toString());

			// A URL that java.net.URI refuses is requested as given; once it is removed, its end reads no row.
			String braces = "http://127.0.0.1:" + server.getAddress().getPort() + "/list?id={7}";
			assertEquals(1, layout.fileUpDownload(braces, null));
			assertEquals(braces, shadowOf(shadowOf(dm).getRequest(2)).getUri().toString());
			dm.remove(2L);
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 2L));
			idle(10);
			assertEquals(1, engine("SendFileDownloadEvent").size());
		} finally {
			server.stop(0);
		}
	}
}
