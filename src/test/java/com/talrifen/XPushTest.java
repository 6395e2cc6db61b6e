package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.talrifen.view.TalrifenLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import xpushserver.XPushServer;

/** The XPush plugin against the push-server stand-in, and the engine's own push bookkeeping. */
public class XPushTest extends EngineTestCase {
	private static final String LAYOUT = "<message_layout><message type=\"STCK\">"
			+ "<field id=\"price\" type=\"STRING\" size=\"20\"/><field id=\"code\" key=\"true\" type=\"STRING\" size=\"10\"/>"
			+ "</message></message_layout>";

	private XPushServer server;

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	private void api(String method, String params) throws Exception {
		layout().execMobileAPI("{\"id\":\"x1\",\"div\":\"XPush\",\"method\":\"" + method + "\",\"params\":" + params + "}");
	}

	private void connect(String iplist, String user, String commands) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "TALRIFEN");
		dir.mkdirs();
		Files.write(new File(dir, "push_layout.xml").toPath(), LAYOUT.getBytes("UTF-8"));
		api("constructor", "{}");
		api("connect", "{\"strUserID\":\"" + user + "\",\"strSessionID\":\"s1\",\"iplist\":\"" + iplist + "\",\"retry\":1,"
				+ "\"controlretry\":1,\"layouturl\":\"%USERAPP%push_layout.xml\",\"keepalivetime\":30,\"keeptimeout\":60,"
				+ "\"timeout\":2000,\"commandlist\":" + commands + "}");
	}

	private JSONObject event(String prefix) throws Exception {
		String line = awaitEngine(prefix);
		assertNotNull(prefix, line);
		return new JSONObject(line.substring(prefix.length() + 1));
	}

	@Test
	public void connectSubscribeReceiveAndDisconnect() throws Exception {
		server = new XPushServer(0, "alice:s1");
		startRuntime();
		connect("127.0.0.1:" + server.getPort(), "alice", "[{\"_id\":\"c1\",\"messagetype\":\"STCK\",\"messagekey\":\"005930\"}]");
		assertEquals("1", event("SendDeviceEvent x1 _onsuccess").getString("reason"));
		waitFor(() -> engine("SendDeviceEvent x1 _onsuccess").size() >= 2);
		JSONObject subscribed = new JSONObject(engine("SendDeviceEvent x1 _onsuccess").get(1).substring(30));
		assertEquals("0", subscribed.getString("reason"));
		assertEquals("c1", subscribed.getString("Objectid"));

		assertEquals(1, server.push("STCK", "005930", "71000"));
		JSONObject data = event("SendDeviceEvent x1 onxpush").getJSONObject("recvdata");
		assertEquals("STCK", data.getString("type"));
		assertEquals("code", data.getString("key"));
		assertEquals("005930", data.getJSONArray("rows").getJSONObject(0).getString("code"));
		assertEquals("71000", data.getJSONArray("rows").getJSONObject(0).getString("price"));

		clearEngine();
		api("ADDF", "{\"messagetype\":\"STCK\",\"messagekey\":\"000660\",\"_id\":\"c2\"}");
		assertEquals("c2", event("SendDeviceEvent x1 _onsuccess").getString("Objectid"));
		api("DELF", "{\"messagetype\":\"STCK\",\"messagekey\":\"005930\",\"_id\":\"c3\"}");
		waitFor(() -> engine("SendDeviceEvent x1 _onsuccess").size() >= 2);
		assertEquals(0, server.push("STCK", "005930", "70000"));
		assertEquals(1, server.push("STCK", "000660", "120000"));
		assertTrue(event("SendDeviceEvent x1 onxpush").toString().contains("000660"));

		clearEngine();
		api("ADDF", "{\"messagetype\":\"NONE\",\"messagekey\":\"1\",\"_id\":\"c4\"}");
		assertEquals("-701", event("SendDeviceEvent x1 _onerror").getString("errorcode"));

		clearEngine();
		api("disconnect", "{}");
		assertEquals("2", event("SendDeviceEvent x1 _onsuccess").getString("reason"));
	}

	@Test
	public void aRefusedLoginAndAnUnreachableServerEndInTheirErrorCodes() throws Exception {
		server = new XPushServer(0, "alice:s1");
		startRuntime();
		connect("127.0.0.1:" + server.getPort(), "bob", "[]");
		assertEquals("-202", event("SendDeviceEvent x1 _onerror").getString("errorcode"));

		server.close();
		server = null;
		clearEngine();
		// Port 1 lies below the range that the system hands out, so no other socket of this run stands there.
		connect("127.0.0.1:1", "alice", "[]");
		assertEquals("-300", event("SendDeviceEvent x1 _onerror").getString("errorcode"));
		waitFor(() -> engine("SendDeviceEvent x1 _onerror").size() >= 2);
		assertTrue(engine("SendDeviceEvent x1 _onerror").get(1).contains("-201"));
	}

	@Test
	public void engineHandlesAreKeptAndReconnectedOnResume() throws Exception {
		TalrifenLayout layout = startRuntime();
		layout.SetHandlerToXPushNative(5);
		layout.SetHandlerToXPushNative(6);
		layout.SetConnectToXPushNative(5, "alice", "s1", "p1");
		layout.SetAddfToXPushNative(5, "STCK", "005930");
		layout.SetDeleteHandlerToXPushNative(6);
		clearEngine();

		runtime.pause();
		assertNotNull(awaitEngine("XPushNativeIsConnected 5"));
		clearEngine();
		runtime.resume();
		assertNotNull(awaitEngine("XPushNativeConnect 5 alice s1 p1"));
		assertTrue(engine("XPushNativeIsConnected 6").isEmpty());

		clearEngine();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ((ConnectivityManager) RuntimeEnvironment.getApplication()
						.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
		idle(600);
		assertNotNull(awaitEngine("XPushNativeConnect 5 alice s1 p1"));
	}
}
