package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.notification.TalrifenNotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/** GCM registration, receipt and opening, on the Google Play services stand-in. */
public class NotificationTest extends EngineTestCase {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The app's config with notifications on, as talrifen_config.xml would give it. */
	private void enableNotifications(String projectNumber) throws Exception {
		String xml = "<talrifen-config><notification enable=\"true\" project-number=\"" + projectNumber + "\"/></talrifen-config>";
		TalrifenResourceManager.createInstance(app).getConfig().load(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private Intent gcmMessage() {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123456").putExtra("collapse_key", "news")
				.putExtra("title", "Sale").putExtra("body", "Half price today").putExtra("notify_id", "7").putExtra("badge", "3");
	}

	/** Delivers a GCM intent as Android does (ordered, to the manifest's receiver) and runs the service it starts. */
	private void receive(Intent gcm) throws InterruptedException {
		app.sendOrderedBroadcast(gcm.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.talrifen"), null);
		idle(10);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(TalrifenNotificationService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(TalrifenNotificationService.class, service).create().startCommand(0, 1);
	}

	@Test
	public void registrationStoresTheTokenAndHandsItToTheEngine() throws Exception {
		enableNotifications("123456");
		startRuntime();
		String registered = awaitEngine("SendApplicationEvent on_fire_onnotification");
		assertTrue(registered, registered.contains("\"reason\":100") && registered.contains("123456"));
		String token = TalrifenNotificationManager.getInstance().getRegistrationId();
		assertTrue(token.endsWith("com.talrifen:123456"));
		assertEquals("SendSystemEvent _setNotificationToken " + token + " 0", awaitEngine("SendSystemEvent _setNotificationToken"));

		clearEngine();
		runtime.pause().stop().destroy();
		startRuntime();
		assertEquals("SendSystemEvent _setNotificationToken " + token + " 0", engine("SendSystemEvent _setNotificationToken").get(0));
	}

	@Test
	public void aReceivedMessageIsStoredShownAndFiredWhenOpened() throws Exception {
		enableNotifications("123456");
		startRuntime();
		awaitEngine("SendApplicationEvent on_fire_onnotification");
		clearEngine();

		receive(gcmMessage());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(() -> shadowOf(nm).getNotification(7) != null));
		Notification shown = shadowOf(nm).getNotification(7);
		assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half price today", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(3, shown.number);
		assertTrue(TalrifenNotificationManager.getInstance().isGetMessage());

		Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
		runtime.newIntent(opened);
		String fired = awaitEngine("SendApplicationEvent on_fire_onnotification");
		assertTrue(fired, fired.contains("\"reason\":200") && fired.contains("Half price today"));
		assertNull(shadowOf(nm).getNotification(7));
		assertTrue(!TalrifenNotificationManager.getInstance().isGetMessage());
	}

	@Test
	public void aNotificationOpenedInTheBackgroundIsFiredOnceAndOtherMessagesTakeTheirOwnPath() throws Exception {
		enableNotifications("123456");
		startRuntime();
		awaitEngine("SendApplicationEvent on_fire_onnotification");
		clearEngine();
		runtime.pause().stop();
		runtime.newIntent(new Intent(app, TalrifenActivity.class).putExtra("from", "123456").putExtra("msg", "{\"title\":\"Opened\"}"));
		runtime.restart().resume();
		assertTrue(awaitEngine("SendApplicationEvent on_fire_onnotification").contains("Opened"));
		idle(100);
		assertEquals(1, engine("SendApplicationEvent").size());

		clearEngine();
		receive(new Intent().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertTrue(awaitEngine("SendApplicationEvent on_fire_onnotification").contains("\"reason\":300"));
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.talrifen").putExtra("CMD", "RST_FULL"), null);
		idle(10);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aFailedRegistrationIsReportedToTheEngine() throws Exception {
		enableNotifications("");
		startRuntime();
		String failed = awaitEngine("SendApplicationEvent on_fire_onnotification");
		assertNotNull(failed);
		assertTrue(failed, failed.contains("\"reason\":300") && failed.contains("INVALID_SENDER"));
	}
}
