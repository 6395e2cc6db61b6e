package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.talrifen.deviceAPI.Call;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginUtils;
import com.talrifen.plugin.TalrifenPluginView;
import com.google.android.gms.maps.model.Marker;
import com.talrifen.view.TalrifenGoogleMap;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWebView;
import com.talrifen.view.TalrifenWebView2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.List;

/** Windows and plugin views that the engine creates on TalrifenLayout and drives through TalrifenPluginUtils. */
public class ViewPluginsTest extends EngineTestCase {

	@Test
	public void platformWindowsAreCreatedMovedDestroyedAndSecured() throws Exception {
		TalrifenLayout layout = startRuntime();
		TalrifenView child = layout.createPlatformView(100, layout.getMainView().getHandle(), new Rect(10, 20, 110, 220), false);
		assertEquals(100, child.getHandle());
		assertNotNull(child.getParent());
		layout.updateChildPosition(child, new Rect(30, 40, 230, 340));
		idle(10);
		assertEquals(200, child.getLayoutParams().width);
		layout.destroyView(child);
		assertNull(child.getParent());

		layout.setSecure(layout.getMainView(), true);
		assertTrue((runtime.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		layout.setSecure(false);
		assertEquals(0, runtime.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Test
	public void webBrowserNavigatesAndReportsItsPages() throws Exception {
		TalrifenLayout layout = startRuntime();
		TalrifenPluginView browser = layout.createPluginView("WebBrowser", 300, layout.getMainView().getHandle(),
				new Rect(0, 0, 200, 100), layout.getMainView());
		assertTrue(browser instanceof TalrifenWebView2);
		WebView web = find((View) browser, WebView.class, null);
		clearEngine();

		assertEquals("true", TalrifenPluginUtils.callMethod(browser, "Navigate", "http://127.0.0.1:8123/index.html"));
		assertEquals("http://127.0.0.1:8123/index.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:8123/index.html");
		assertEquals("SendWapperEvent 300 on_plugin_event DocumentComplete http://127.0.0.1:8123/index.html",
				engine("SendWapperEvent").get(0));
		assertEquals("SendWapperDeviceEvent LocationURL http://127.0.0.1:8123/index.html", engine("SendWapperDeviceEvent").get(0));
		assertEquals("false", TalrifenPluginUtils.callMethod(browser, "GoBack", ""));
		assertEquals("true", TalrifenPluginUtils.callMethod(browser, "Refresh", ""));
		assertEquals("false", TalrifenPluginUtils.callMethod(browser, "Print", ""));
		assertNull(TalrifenPluginUtils.getProperty(browser, "NoSuchProperty"));
		TalrifenPluginUtils.hideView(browser);
		assertEquals(View.INVISIBLE, ((View) browser).getVisibility());
		TalrifenPluginUtils.showView(browser);
		assertEquals(View.VISIBLE, ((View) browser).getVisibility());

		Uri[][] chosen = {{Uri.EMPTY}};
		ValueCallback<Uri[]> callback = value -> chosen[0] = value;
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
		ShadowActivity.IntentForResult request = shadowOf(runtime.get()).getNextStartedActivityForResult();
		assertEquals(2004, request.requestCode);
		runtime.get().onActivityResult(2004, Activity.RESULT_CANCELED, null);
		assertNull("a cancelled chooser releases the page's request", chosen[0]);

		layout.destroyView((View) browser);
		assertNull(((View) browser).getParent());
	}

	@Test
	public void anUnknownPluginViewIsNotCreated() throws Exception {
		TalrifenLayout layout = startRuntime();
		assertNull(layout.createPluginView("NoSuchView", 301, 0, new Rect(), null));
	}

	private static final String LOAD = "{\"nLatitude\":37.5,\"nLongitude\":127.0,\"constViewMode\":1,\"nZoomLevel\":12,"
			+ "\"bUseSensor\":false,\"showzoom\":true,\"shownavigator\":false}";

	/** What the stand-in map holds: markers, polylines and polygons. */
	private static List<Object> mapItems(TalrifenPluginView map) {
		Object api = ReflectionHelpers.getField(map, "googleMapAPI");
		Object googleMap = ReflectionHelpers.getField(api, "googleMap");
		return ReflectionHelpers.getField(googleMap, "items");
	}

	@Test
	public void googleMapLoadsAfterItsPermissionAndKeepsItsItems() throws Exception {
		TalrifenLayout layout = startRuntime();
		TalrifenPluginView map = layout.createPluginView("GoogleMap", 400, layout.getMainView().getHandle(),
				new Rect(0, 0, 300, 300), layout.getMainView());
		assertTrue(map instanceof TalrifenGoogleMap);

		assertNull(TalrifenPluginUtils.callMethod(map, "load", LOAD));
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(runtime.get()).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		runtime.get().onRequestPermissionsResult(255, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
		idle(600);
		JSONObject loaded = new JSONObject(awaitEngine("SendWapperEvent 400 on_plugin_event GoogleMap").substring(45));
		assertEquals("onload", loaded.getString("eventid"));
		assertEquals(37.5, loaded.getJSONObject("centerlocation").getDouble("latitude"), 1e-9);
		assertEquals(1, loaded.getInt("viewmode"));
		assertEquals(12, loaded.getInt("zoomlevel"));

		TalrifenPluginUtils.callMethod(map, "Marker", "{\"itemName\":\"m1\",\"nLatitude\":37.51,\"nLongitude\":127.01,"
				+ "\"text\":\"Here\",\"visible\":true,\"image\":\"\",\"draggable\":false}");
		TalrifenPluginUtils.callMethod(map, "Polyline", "{\"itemName\":\"l1\",\"nLatitude\":[37.5,37.6,37.7],\"nLongitude\":[127,127.1,127.2],"
				+ "\"visible\":true,\"strokepen_color\":\"#ff0000\",\"strokepen_width\":3}");
		TalrifenPluginUtils.callMethod(map, "Polygon", "{\"itemName\":\"p1\",\"nLatitude\":[37.5,37.6,37.7],\"nLongitude\":[127,127.1,127.2],"
				+ "\"visible\":true,\"strokepen_color\":\"#0000ff\",\"strokepen_width\":2,\"fillbrush_color\":\"#00ff00\"}");
		idle(600);
		List<Object> items = mapItems(map);
		assertEquals(3, items.size());
		assertEquals("Here", ((Marker) items.get(0)).getSnippet());
		assertEquals(37.51, ((Marker) items.get(0)).getPosition().latitude, 1e-9);

		TalrifenPluginUtils.callMethod(map, "removeItem", "{\"item\":\"marker\",\"itemname\":\"m1\"}");
		idle(10);
		assertEquals(2, mapItems(map).size());

		TalrifenPluginUtils.setProperty(map, "viewmode", "{\"value\":\"3\"}");
		idle(10);
		assertEquals(3, ((TalrifenGoogleMap) map).getMapViewMode());
		assertNull(TalrifenPluginUtils.getProperty(map, "NoSuchProperty"));
		TalrifenPluginUtils.hideView(map);
		assertEquals(View.INVISIBLE, ((View) map).getVisibility());
		TalrifenPluginUtils.showView(map);
		assertEquals(View.VISIBLE, ((View) map).getVisibility());
	}

	@Test
	public void getAddressWithoutAGeocodingServiceEndsInItsErrorCode() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		TalrifenLayout layout = startRuntime();
		TalrifenPluginView map = layout.createPluginView("GoogleMap", 401, layout.getMainView().getHandle(),
				new Rect(0, 0, 300, 300), layout.getMainView());
		// The geocoder is out of reach: HTTPS goes to a closed port on this machine.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(closed));
		try {
			TalrifenPluginUtils.callMethod(map, "getAddress", "{\"nLatitude\":37.5,\"nLongitude\":127.0,\"nMaxResultCount\":2,\"strLocale\":\"en\"}");
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		String error = awaitEngine("SendWapperEvent 401 on_plugin_event GoogleMap");
		assertTrue(error, error.contains("\"errorcode\":1504"));
	}

	@Test
	public void pluginsNamedInAPluginsXmlAreCreatedByName() throws Exception {
		TalrifenLayout layout = startRuntime();
		String xml = "<plugin-config><plugin name=\"LegacyBrowser\" class=\"com.talrifen.view.TalrifenWebView\" view=\"true\"/>"
				+ "<plugin name=\"Vibrator\" class=\"com.talrifen.deviceAPI.Call\"/></plugin-config>";
		TalrifenPluginManager.getInstance().load(new ByteArrayInputStream(xml.getBytes("UTF-8")));

		TalrifenPluginView legacy = layout.createPluginView("LegacyBrowser", 500, layout.getMainView().getHandle(),
				new Rect(0, 0, 100, 100), layout.getMainView());
		assertTrue(legacy instanceof TalrifenWebView);
		layout.execMobileAPI("{\"id\":\"v1\",\"div\":\"Vibrator\",\"method\":\"constructor\",\"params\":{}}");
		assertTrue(TalrifenPluginManager.getInstance().getPluginObject("v1") instanceof Call);
	}
}
