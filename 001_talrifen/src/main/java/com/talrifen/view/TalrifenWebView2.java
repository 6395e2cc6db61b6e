/*
 * Hosts an Android WebView inside a FrameLayout as a plugin view that the native side drives by
 * handle. Each constructor calls setupWebView, which sets up cookies, JavaScript, zoom, popup
 * windows, downloads and key handling, then adds a WebRenderer that records which scroll edges
 * were reached. The native side names the view through setHandle or setup, places it with
 * updatePosition, reads values with getProperty and drives navigation through callMethod with
 * string method names. Page-finished events and calls to the "talrifen" JavaScript bridge go to
 * Native.SendWapperEvent with this view's handle, so the handle should be set before pages load.
 * Non-web links are handed to other apps as intents, and downloads either open in a viewer app or
 * go to DownloadManager.
 */
package com.talrifen.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talrifen.Native;
import com.talrifen.common.SystemManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class TalrifenWebView2 extends FrameLayout implements TalrifenPluginView, TalrifenWindow, View.OnKeyListener, DownloadListener {

	private static String LOG_TAG = new String("NexacroWebView2");
	
	/**
	 * The one WebRenderer created in setupWebView; the casts in onPageFinished and the isEdge
	 * methods depend on it being that type.
	 */
	private WebView webView = null;

	/**
	 * Windows created by onCreateWindow for pages that open new windows, kept here so
	 * onCloseWindow and release can destroy them.
	 */
	private final List<WebView> popupWebViews = new ArrayList<WebView>();

	/**
	 * Edge flags written by WebRenderer.onOverScrolled, cleared on each finished page and read
	 * through isEdgeLeft, isEdgeRight, isEdgeTop and isEdgeBottom.
	 */
	private class WebViewEdge {
		protected boolean bottom;
		protected boolean top;
		protected boolean right;
		protected boolean left;

		protected WebViewEdge() {
			bottom = false;
			top  = false;
			right = false;
			left = false;
		}

		/**
		 * Clears all four flags; onPageFinished calls this so a newly loaded page starts with no
		 * edge marked as reached.
		 */
		protected void set() {
			bottom = false;
			top  = false;
			right = false;
			left = false;
		}
	}
	
	/**
	 * Sends non-web links to other apps as intents and keeps the zoom scale that getProperty
	 * reports for "scale" and "AdjustedScale".
	 */
	private class WebViewClientClass extends WebViewClient {
		/**
		 * Makes the scrollbar setup in onPageFinished run once per client, on the first finished
		 * page.
		 */
		private boolean setting = false;
		private TalrifenWebView2 talrifenView;
		/**
		 * Updated by onScaleChanged and refreshed from the view on every finished page.
		 */
		protected float scale = 1.0f;

		public WebViewClientClass(TalrifenWebView2 talrifenView) {
			super();
			this.talrifenView = talrifenView;
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
			this.scale = newScale;
		}

		/**
		 * A URL that does not start with "http:" or "https:", or any URL containing
		 * "://play.google.com", is parsed as an intent. Adding CATEGORY_BROWSABLE and clearing the
		 * component and selector leaves only activities that accept browsable links. Returning
		 * true stops the WebView from loading the URL itself. Web URLs and failed launches fall
		 * through to the base class decision.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ((!url.startsWith("http:") && !url.startsWith("https:")) || url.contains("://play.google.com")) {
				Intent intent = null;
				try {
					// From API 22, URI_ANDROID_APP_SCHEME also lets "android-app:" URIs parse.
					int flags = Intent.URI_INTENT_SCHEME;
					if(Build.VERSION.SDK_INT >= 22) {
					    flags |= Intent.URI_ANDROID_APP_SCHEME;
					}
					intent = Intent.parseUri(url, flags);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						intent.setSelector(null);
					}
					view.getContext().startActivity(intent);
					return true;
				} catch (URISyntaxException e) {
					Log.d(LOG_TAG, "syntax error", e);
				} catch (ActivityNotFoundException e) {
					Log.d(LOG_TAG, "activity not found", e);
					String packageName = intent.getPackage();
					if (packageName != null) {
						String u = "market://details?id=" + packageName;
						try {
							view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
							return true;
						} catch (ActivityNotFoundException e2) {
							Log.d(LOG_TAG, "activity not found", e2);
						}
					}
				} 
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		/**
		 * The first finished page turns scrollbars on, which setupWebView had turned off. The
		 * method then refreshes the scale and tells the native side the document is complete, with
		 * the URL as both a plugin event and a device "LocationURL" event. The cast to WebRenderer
		 * holds because this client is only installed on webView.
		 */
		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(LOG_TAG, "onPageFinished url : " + url);
			if (!this.setting) {
				this.setting = true;
				view.setHorizontalScrollBarEnabled(true);
				view.setHorizontalScrollbarOverlay(true);
				view.setVerticalScrollBarEnabled(true);
				view.setVerticalScrollbarOverlay(true);
			}
			this.scale = view.getScale();

			Native.SendWapperEvent(talrifenView.getHandle(), "on_plugin_event", "DocumentComplete", url);
			Native.SendWapperDeviceEvent("LocationURL", url);

			// scroll state reset.
			((WebRenderer)view).edge.set();
			super.onPageFinished(view, url);
		}
	}

	/**
	 * WebView subclass that turns over-scroll callbacks into edge flags, so the container can tell
	 * whether the content sits at a scroll boundary.
	 */
	protected class WebRenderer extends WebView {
		private TalrifenWebView2 parent;
		protected WebViewEdge edge;

		public WebRenderer(Context context, TalrifenWebView2 parent) {
			super(context);
			this.parent = parent;
			this.edge = new WebViewEdge();
		}

		/**
		 * A clamped axis marks an edge. If the scroll range equals the view size on that axis,
		 * both sides of it are marked. Otherwise a scroll position of 0 or less marks left or top,
		 * and anything else marks right or bottom. For example, a view 400 wide with a horizontal
		 * range of 1200, clamped at scrollX 800, sets right. An axis that is not clamped clears
		 * both of its flags.
		 */
		@Override
		protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
			if (clampedX) {
				int w = this.getWidth();
				int hsr = this.computeHorizontalScrollRange();
				if (w == hsr) {
					// web view is packed horizontally.
					this.edge.left = true;
					this.edge.right = true;
				} else {
					if (scrollX <= 0) {
						edge.left = true;
					} else {
						edge.right = true;
					}
				}
			} else {
				edge.left = false;
				edge.right = false;
			}

			if (clampedY) {
				int h = this.getHeight();
				int vsr = this.computeVerticalScrollRange();
				if (h == vsr) {
					// web view is packed vertically.
					this.edge.top = true;
					this.edge.bottom = true;
				} else {
					if (scrollY <= 0) {
						edge.top = true;
					} else {
						edge.bottom = true;
					}
				}
			} else {
				edge.top = false;
				edge.bottom = false;
			}
		}

		/**
		 * True only when both scroll ranges equal the view size, so nothing can scroll. A 400x600
		 * view with ranges 400 and 600 returns true; with a vertical range of 900 it returns
		 * false.
		 */
		private boolean isPacked() {
			int aw = this.getWidth();
			int ah = this.getHeight();
			int ew = this.computeHorizontalScrollRange();
			int eh = this.computeVerticalScrollRange();

			// packed in both directions
			if (aw == ew && ah == eh) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public class JavascriptInterfaceClass
	{
		private TalrifenWebView2 talrifenView;

	    public JavascriptInterfaceClass(TalrifenWebView2 talrifenWebView2){
	       this.talrifenView = talrifenWebView2;
	    }

	    @JavascriptInterface
	    public void fireUserNotify(String userdata){	
	    	Native.SendWapperEvent(TalrifenWebView2.this.getHandle(), "on_plugin_event", "TitleChange", userdata);
	    }
	}	

	/**
	 * Reported by isVisible and applied by setProperty(TalrifenWebView2). hide() and show() change
	 * the view's visibility without touching this flag.
	 */
	private boolean visible = true;
	private boolean enable = true;
	private WebViewClientClass webViewClient;

	/**
	 * Static, so it is shared by all instances; each call to the TalrifenView constructor
	 * overwrites it.
	 */
	private static TalrifenView mainView = null;

	/**
	 * The first three constructors make the container not focusable in touch mode before setup.
	 * The TalrifenView constructor skips that step and only records the static view.
	 */
	public TalrifenWebView2(Context context) {
		super(context);
		this.setFocusableInTouchMode(false);
		this.clearFocus();
		setupWebView();
	}

	public TalrifenWebView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setFocusableInTouchMode(false);
		this.clearFocus();
		setupWebView();
	}

	public TalrifenWebView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFocusableInTouchMode(false);
		this.clearFocus();
		setupWebView();
	}

	public TalrifenWebView2(Context context, TalrifenView talrifenView)
	{
		super(context);
		
		mainView = talrifenView;
		setupWebView();
	}
	
	/**
	 * Each constructor calls this once. A second call would add another WebRenderer child and
	 * replace webView, orphaning the first.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setupWebView() {
		CookieManager cookieManager = CookieManager.getInstance();
		if (!cookieManager.acceptCookie()) {
			cookieManager.setAcceptCookie(true);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			if (!CookieManager.allowFileSchemeCookies()) {
				CookieManager.setAcceptFileSchemeCookies(true);
			}
		}

		webView = new WebRenderer(getContext(), this);		
		webView.getSettings().setJavaScriptEnabled(true);
		// onCreateWindow runs because setSupportMultipleWindows(true) is set below. The new
		// WebView goes back through the WebViewTransport in resultMsg, and sendToTarget is needed
		// for the engine to finish creating the window. Popups get JavaScript and third-party
		// cookies but not this class's WebViewClient, and they are not added to any layout here.
		webView.setWebChromeClient( new WebChromeClient(){
			@Override
		    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				WebView newWebView = new WebView(getContext());
				popupWebViews.add(newWebView);
				newWebView.getSettings().setJavaScriptEnabled(true);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					boolean thirdCookie = false;
					thirdCookie = CookieManager.getInstance().acceptThirdPartyCookies(newWebView);
					if (thirdCookie == false) CookieManager.getInstance().setAcceptThirdPartyCookies(newWebView, true);
				}
			    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			    transport.setWebView(newWebView);
			    resultMsg.sendToTarget();
			    return true;
				
			};

			@Override
			public void onCloseWindow(WebView window) {
				// remove returns true only for windows in the list, so a window this class did not
				// create is never destroyed here.
				if (popupWebViews.remove(window)) {
					window.destroy();
				}
			}
		});
		webViewClient = new WebViewClientClass(this);
		webView.setWebViewClient( webViewClient );
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);		
		webView.getSettings().setDatabaseEnabled(true);		
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportMultipleWindows(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!cookieManager.acceptThirdPartyCookies(webView)) {
				cookieManager.setAcceptThirdPartyCookies(webView, true);
			}
		}
		webView.setDownloadListener(this);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// Scrollbars stay off until the first onPageFinished turns them on.
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		
		webView.addJavascriptInterface(new JavascriptInterfaceClass(this), "talrifen");
		
		//#####################################
		// WebView focus issue..
		//#####################################
		webView.setFocusableInTouchMode(false);
		webView.clearFocus();
		webView.setOnKeyListener(this);
		// A color of 0 is fully transparent, so whatever lies beneath shows through until the page
		// paints.
		webView.setBackgroundColor(0);
		
		// Software rendering is forced only for the listed brand names and API ranges; every other
		// device keeps the default layer type.
		if (Build.VERSION.SDK_INT >= 11 ) {
			String brand = SystemManager.getDeviceModelName();
	        if (brand.equalsIgnoreCase("PANTECH") && Build.VERSION.SDK_INT<19) {
		        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	        }
	        if (brand.equalsIgnoreCase("LGE") && (Build.VERSION.SDK_INT < 14 || (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 19)) ) {
		        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	        }
		}

		// webView fills the container at first; updatePosition later replaces these layout params
		// with the element's geometry.
		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp1.gravity = Gravity.TOP | Gravity.LEFT;
		addView(webView, lp1);

		// The key listener sits on both the container and webView, so back and menu keys reach
		// onKey whichever of them has focus.
		setOnKeyListener(this);
	}

	/**
	 * Applies only the visible flag. Hiding also deactivates the view (API 11 and later) and makes
	 * it non-focusable, while showing does not restore focusability. onVisibilityChanged is called
	 * directly as well as through setVisibility.
	 */
	@SuppressLint("NewApi")
	private void setProperty(TalrifenWebView2 view) {
		if (visible) {
			view.setVisibility(VISIBLE);
			this.onVisibilityChanged(view, VISIBLE);
		} else {
			if (Build.VERSION.SDK_INT >= 11) {
				view.setActivated(false);
			}
			view.setFocusable(false);
			view.setVisibility(INVISIBLE);
			this.onVisibilityChanged(view, INVISIBLE);
		}
	}
	
	/**
	 * Scales up by 10^precision, rounds and scales back down: round(1.2345, 2) gives 123.45, then
	 * 123, then 1.23.
	 */
	private double round(double value, int precision) {
		double operand = Math.pow((double) 10, (double) precision);
		return (double) Math.round(value * operand) / operand;
	}

	/**
	 * Keeps the part after the last '/' or '\', so "a/b\c.pdf" becomes "c.pdf". A null name stays
	 * null, and "." or ".." becomes "_", so the result names no directory.
	 */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (name.equals(".") || name.equals("..")) {
			return "_";
		}
		return name;
	}

	/**
	 * Runs the viewport script through evaluateJavascript on KitKat and later, and through a
	 * "javascript:" URL on older versions.
	 */
	protected void updateViewport() {		
		if (webView == null) {
			return;
		}

		String script = makeViewportScript();
		Log.d(LOG_TAG, "script = \"" + script + "\"");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(script, null);
		} else {
			webView.loadUrl("javascript:" + script);
		}
	}

	/**
	 * scaleRatio is the view's pixel width over the element's bound width, and initialScale is the
	 * screen width over the view width times that ratio, rounded to 2 places. Example: view 720,
	 * element 360 and screen 360 give a ratio of 2 and an initialScale of 360/720*2 = 1.0. With no
	 * positive screen or element width, initialScale stays at minimumScale.
	 */
	protected String makeViewportScript() {
		Rect viewRect = new Rect(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
		Rect rect = TalrifenElementUtils.getBoundRect(handle);
		double scaleRatio = viewRect.width() / (double)rect.width();

		int width = TalrifenElementUtils.getCurrentScreenWidth();
		double minimumScale = TalrifenElementUtils.getCurrentScreenMinimumScale();
		double maximumScale = TalrifenElementUtils.getCurrentScreenMaximumScale();
		
		double initialScale = minimumScale;
		if(width > 0 && rect.width() > 0)
		{
			initialScale = round(width / (double)viewRect.width() * scaleRatio, 2);
		}
		
		// A bound of 0 counts as unset and is never widened. When the minimum equals the maximum,
		// widening one bound moves the other with it so the zoom stays fixed. For example, min =
		// max = 1.0 with initialScale 0.8 gives min 0.8 and max 0.8.
		boolean isStrictZoom = minimumScale == maximumScale;
		if (minimumScale != 0 && initialScale < minimumScale) {
			minimumScale = initialScale;
			if (isStrictZoom) {
				maximumScale = minimumScale;
			}
		}
		if (maximumScale != 0 && initialScale > maximumScale) {
			maximumScale = initialScale;
			if (isStrictZoom) {
				minimumScale = maximumScale;
			}
		}
		 
		// With no screen width, the element's own width becomes the viewport width.
		if(width <= 0 )
		{
			width = rect.width();
		}
		String userScalable = TalrifenElementUtils.getViewportUserScalable(handle) ? "yes" : "no";
		String viewportContent = null;
		// Both branches build the same content, except that the older branch adds
		// target-densitydpi=device-dpi. Bounds of 0 are left out of the content.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		{
			String deviceWidthProp = "device-width";
			if (width > 0) {
				deviceWidthProp = Long.toString(width);
			}
			viewportContent = "viewport.content = \"initial-scale=" + initialScale + ", user-scalable=" + userScalable + ", width=" + deviceWidthProp;
			if (minimumScale > 0) {
				viewportContent += ", minimum-scale=" + minimumScale;
			}
			if (maximumScale > 0) {
				viewportContent += ", maximum-scale=" + maximumScale;
			}
			viewportContent += "\";";
		}
		else
		{
			String targetDensityDpiProp = "device-dpi";
			String deviceWidthProp = "device-width";
			if (width > 0) {
				deviceWidthProp = Long.toString(width);
			}
			viewportContent = "viewport.content = \"initial-scale=" + initialScale + ", user-scalable=" + userScalable + ", width=" + deviceWidthProp;
			if (minimumScale > 0) {
				viewportContent += ", minimum-scale=" + minimumScale;
			}
			if (maximumScale > 0) {
				viewportContent += ", maximum-scale=" + maximumScale;
			}
			viewportContent += ", target-densitydpi=" + targetDensityDpiProp + "\";";
		}
		// The script takes the first meta element named "viewport", or creates one and appends it
		// to head, and sets its content. It then writes the content back through setAttribute.
		// Array.toString joins with commas, so the text written back is the same comma-separated
		// string.
		StringBuilder builder = new StringBuilder();
		builder.append("(function() {");
		builder.append("var elems = document.getElementsByName(\"viewport\");");
		builder.append("if (!elems) return;");
		builder.append("var viewport;");
		builder.append("if (elems && elems[0]) viewport = elems[0];");
		builder.append("var contents = [];");
		builder.append("if (!viewport) {");
			builder.append("var head = document.getElementsByTagName(\"head\")[0];");
			builder.append("viewport = document.createElement(\"meta\");");
			builder.append("viewport.name = \"viewport\";");
			builder.append("head.appendChild(viewport);");
			builder.append(viewportContent);
		builder.append("} else {");
			builder.append(viewportContent);
		builder.append("};");
		builder.append("contents = viewport.content.split(\",\");");
		builder.append("viewport.setAttribute('content', contents.toString());");
		builder.append("})();");

		
		return builder.toString();		
	}

	/**
	 * Each isEdge method returns the flag left by the latest over-scroll on webView, reset
	 * whenever a page finishes.
	 */
	protected boolean isEdgeLeft(){
		return ((WebRenderer)this.webView).edge.left;
	}

	protected boolean isEdgeRight(){
		return ((WebRenderer)this.webView).edge.right;
	}

	protected boolean isEdgeTop(){
		return ((WebRenderer)this.webView).edge.top;
	}

	protected boolean isEdgeBottom() {
		return ((WebRenderer)this.webView).edge.bottom;
	}

	protected boolean isPacked() {
		return ((WebRenderer)this.webView).isPacked();
	}

	/**
	 * Every touch first lets the window manager update focus for this window, then continues with
	 * normal dispatch.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		TalrifenWindowManager wm = TalrifenWindowManager.getInstance();
		wm.updateFocus(this, ev);

		return super.dispatchTouchEvent(ev);
	}
		
	/**
	 * Native handle set by setHandle or setup. It keys the plugin events sent to the native side
	 * and the element geometry lookups in updatePosition and makeViewportScript. parentHandle is
	 * used by setFocus to find the parent window.
	 */
	private long handle;
	private long parentHandle;

	@Override
	public String getPluginName() {
		return null;
	}

	@Override
	public String getObjectId() {
		return null;
	}

	@Override
	public boolean isView() {
		return true;
	}

	@Override
	public List<String> requiredPermissions() {
		return null;
	}

	@Override
	public void init() {
		
	}

	/**
	 * Destroys the main WebView and every popup, empties the popup list and removes the child
	 * views; webView keeps its reference afterward.
	 */
	@Override
	public void release() {
		if (webView != null) {
			webView.removeAllViews();
			webView.destroyDrawingCache();
			webView.destroy();
		}
		for (WebView popup : popupWebViews) {
			popup.destroy();
		}
		popupWebViews.clear();
		removeAllViews();
		destroyDrawingCache();
	}

	@Override
	public void setPluginName(String name) {
		
	}

	@Override
	public void setObjectId(String id) {
		
	}

	@Override
	public void setHandle(long handle, long parentHandle) {
		this.handle = handle;
		this.parentHandle = parentHandle;
		Log.e(LOG_TAG, "setHandle handle : " + handle+ " parentHandle : " + parentHandle);
	}

	@Override
	public long getHandle() {
		return this.handle;
	}

	@Override
	public long getParentHandle() {
		return parentHandle;
	}

	/**
	 * Matches the hidden branch of setProperty but leaves the visible flag unchanged.
	 */
	@SuppressLint("NewApi")
	@Override
	public void hide() throws TalrifenPluginException {
		if (Build.VERSION.SDK_INT >= 11) {
			this.setActivated(false);
		}
		this.setFocusable(false);
		this.setVisibility(INVISIBLE);
		this.onVisibilityChanged(this, View.INVISIBLE);
	}

	@Override
	public void show() throws TalrifenPluginException {
		this.setVisibility(VISIBLE);
		this.onVisibilityChanged(this, View.VISIBLE);
	}

	@Override
	public boolean isVisible() throws TalrifenPluginException {
		return visible;
	}

	@Override
	public void setVisible(boolean v) throws TalrifenPluginException {
		visible = v;

		setProperty(this);
	}

	@Override
	public void setEnable(boolean e) throws TalrifenPluginException {
		enable = e;

		setProperty(this);
	}

	/**
	 * The container is placed at the real bound rect, and webView is placed at the element rect
	 * shifted to be relative to the container. Example: element (100,50)-(500,450) and real bound
	 * (120,50)-(500,450) give a container 380 wide at x 120, and a webView 400 wide offset to x
	 * -20. An empty real bound hides the view, but layout still runs, and nothing here shows it
	 * again. With TOP|LEFT gravity and a fixed size, only the left and top margins place the
	 * child.
	 */
	@Override
	public void updatePosition() throws TalrifenPluginException {
		Rect oBound = TalrifenElementUtils.getRect(this.getHandle());
		Rect rBound = TalrifenElementUtils.getRealBoundRect(this.getHandle());
		if(rBound == null)
			rBound = new Rect();
		if(oBound == null)
			oBound = new Rect();
		if (rBound.isEmpty()) 
			hide();
		
		oBound.offsetTo(oBound.left - rBound.left, oBound.top - rBound.top);
		LayoutParams lp = new LayoutParams(rBound.width(), rBound.height());
		lp.setMargins(rBound.left, rBound.top, rBound.right, rBound.bottom);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		FrameLayout layout = (FrameLayout)this.getParent();
		if (layout != null) {
			layout.updateViewLayout(this, lp);
		}

		lp = new LayoutParams(oBound.width(), oBound.height());
		lp.setMargins(oBound.left, oBound.top, oBound.right, oBound.bottom);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		if (this.webView != null && this.webView.getParent() == this) {
			this.updateViewLayout(this.webView, lp);
		}
	}

	/**
	 * Names are case-insensitive. Unknown names, or a missing view or client, return null.
	 * AdjustedScale is scale times the native window X scale over the target scale; for example,
	 * 2.0 * 1.5 / 3.0 gives 1.0.
	 */
	@Override
	public String getProperty(String propName) throws TalrifenPluginException {
		if (webView == null || webViewClient == null) {
			return null;
		}

		if (propName.equalsIgnoreCase("ContentHeight")
				|| propName.equalsIgnoreCase("Content-Height")) {
			return String.valueOf(webView.getContentHeight());
		} else if (propName.equalsIgnoreCase("scale")) {
			return String.valueOf(webViewClient.scale);
		} else if (propName.equalsIgnoreCase("AdjustedScale")
				|| propName.equalsIgnoreCase("Adjusted-Scale")) {
			return String.valueOf(webViewClient.scale * TalrifenElementUtils.getNativeWindowScaleX()
					/ TalrifenElementUtils.getTargetScale());
		}
		
		return null;
	}

	@Override
	public void setProperty(String propName, String value)
			throws TalrifenPluginException {
		
	}

	/**
	 * Method names are case-sensitive, unlike property names in getProperty. Navigate loads args
	 * as a URL, GoBack and GoForward act only when history allows, and Refresh reloads. The result
	 * is "true" only when an action ran, and an unknown name is logged and returns "false".
	 */
	@Override
	public String callMethod(String methodName, String args)
			throws TalrifenPluginException {

		Log.i(LOG_TAG, "callMethod name : " + methodName + " args : " + args);

		boolean result = false;

		if(methodName.equals("Navigate")) {
			if(this.webView != null) {
				webView.loadUrl(args);
				result = true;
			}
		} 
		else if(methodName.equals("GoBack")) {
			if(this.webView != null) {
				if(this.webView.canGoBack()) {
					this.webView.goBack();
					result = true;
				}
			}
		} 
		else if(methodName.equals("GoForward")) {
			if(this.webView != null) {
				if(this.webView.canGoForward()) {
					this.webView.goForward();
					result = true;
				}
			}
		} 
		else if(methodName.equals("Refresh")) {
			if(this.webView != null) {
				this.webView.reload();
				result = true;
			}
		} 
		else {
			Log.i(LOG_TAG, "methodName : " + methodName);
		}
		
		return (result ? "true" : "false");
	}

	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException {
		
	}

	@Override
	public void endBitmapDrawing() throws TalrifenPluginException {
		
	}

	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException {
		return null;
	}

	@Override
	public void resize(Rect rect) throws TalrifenWindowException {
		
	}

	@Override
	public void setup(long handle, long parentHandle) {
		this.setHandle(handle, parentHandle);		
	}

	@Override
	public void imeAction(int nMessage, int wParam, long lParam) {
		
	}

	@Override
	public void clipboardAction(int wParam, long lParam) {
		
	}

	@Override
	public void setCenterLocation(int mlat, int mlon)
			throws TalrifenWindowException {
		
	}

	@Override
	public int[] getCenterLocation() throws TalrifenWindowException {
		return null;
	}

	@Override
	public int getMapViewMode() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public int getMapZoomLevel() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public boolean isMapShowZoom() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowNavigator() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowCompass() throws TalrifenWindowException {
		return false;
	}

	/**
	 * Overrides the <code>setFocus</code> method of
	 * <code>TalrifenWindow</code>.
	 */
	@Override
	public void setFocus(boolean bFocus, MotionEvent ev) {
		// Acts only when the requested state differs from the current one. Losing focus makes
		// webView non-focusable in touch mode. Gaining focus makes it focusable and, if a window
		// is registered under parentHandle, reports this handle to it through childToParentNotify.
		if( hasFocus() && bFocus == false ) // Kill Focus
		{
			Log.v(LOG_TAG, "TalrifenWebview_Focus Kill - HandleID: " + this.getHandle());
			webView.setFocusableInTouchMode(false);
			webView.clearFocus();
		}
		else if( !hasFocus() && bFocus == true ) // Set Focus
		{
			Log.v(LOG_TAG, "TalrifenWebview_Focus Set - HandleID: " + this.getHandle());
			
			webView.setFocusableInTouchMode(true);		
			
			TalrifenWindow parentWindow = TalrifenWindowManager.getInstance().getWindow(this.getParentHandle());
			Log.e(LOG_TAG, "parentWindow : " + parentWindow + " getParentHandle() : " + this.getParentHandle());
			if( parentWindow != null )
			{
				parentWindow.childToParentNotify(true, ev, getHandle());
			}
		}
	}

	/**
	 * Overrides the <code>childToParentNotify</code> method of
	 * <code>TalrifenWindow</code>.
	 */
	@Override
	public void childToParentNotify(boolean bFocus, MotionEvent ev, long childHandle) {
		// Do  Nothing
	}

	/**
	 * Requests accessibility focus for this window on hover events.
	 *
	 * @param event
	 *            The {@link MotionEvent}.
	 */
	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {
		TalrifenWindowManager.getInstance().requestAccessibilityFocus(getHandle());
		return super.dispatchHoverEvent(event);
	}
	
	/**
	 * Overrides the <code>setAccessibilityFocus</code> method of
	 * <code>TalrifenWindow</code>.
	 *
	 * @param bFocus
	 *            if <code>true</code> set to accessibility focus,
	 *            <code>false</code> clear accessibility focus.
	 */
	public void setAccessibilityFocus(boolean bFocus) {
		if( this.webView == null ) return;
		if( bFocus ) {
			this.webView.setFocusable(true);
			this.webView.setFocusableInTouchMode(true);
			// FOCUS_DOWN moves focus into webView. Clearing focus only removes focusability and
			// does not call clearFocus.
			this.webView.requestFocus(View.FOCUS_DOWN);
		}
		else {
			this.webView.setFocusable(false);
			this.webView.setFocusableInTouchMode(false);
		}
	}

	/**
	 * Only ACTION_DOWN of the back and menu keys is consumed; key-up and all other keys return
	 * false so default handling continues. When there is no history to go back through, and for
	 * menu, webView briefly stops being focusable in touch mode. Meanwhile the event goes to the
	 * parent if the parent is a TalrifenView, and focusability is then restored.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		if(keyCode == 4 ) // Back Hardware Key.
		{
			if(event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if(webView.canGoBack()) {
					webView.goBack();
				}
				else {
					webView.setFocusableInTouchMode(false);
					webView.clearFocus();
					
					ViewParent parentView = this.getParent();
					if( parentView instanceof TalrifenView)
					{
						((TalrifenView)parentView).sendKeyEvent(event);
					}						
					
					webView.setFocusableInTouchMode(true);		
				}
				return true;
			}
		}
		else if(keyCode == 82)//Menu Hardware Key.
		{
			if(event.getAction() == KeyEvent.ACTION_DOWN)
			{
				webView.setFocusableInTouchMode(false);
				webView.clearFocus();
				
				ViewParent parentView = this.getParent();
				if( parentView instanceof TalrifenView)
				{
					((TalrifenView)parentView).sendKeyEvent(event);
				}				
				
				webView.setFocusableInTouchMode(true);
				return true;
			}
		}
			
		return false;
	}

	/**
	 * The file name comes from the last case-insensitive "filename=" in Content-Disposition, or
	 * from the URL's last path segment when the header is missing or empty. A quoted value ends at
	 * its closing quote, and an unquoted one ends at ';'. For example, 'attachment;
	 * filename="report.pdf"; size=10' gives report.pdf, and 'filename=a.txt; x' gives a.txt.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {		
		Uri uri = Uri.parse(url);
		String filename = null;
		if (contentDisposition != null && !contentDisposition.isEmpty()) {
			final String filenameEqualString = "filename=";
			int index = contentDisposition.toLowerCase().lastIndexOf(filenameEqualString);
			if (index > 0) {
				filename = contentDisposition.substring(index + filenameEqualString.length()).trim();
			}
			if (filename != null) {
				if (filename.startsWith("\"")) {
					index = filename.indexOf("\"", 1);
					filename = index > 0 ? filename.substring(1, index) : filename.substring(1);
				} else {
					index = filename.indexOf(";");
					if (index >= 0) {
						filename = filename.substring(0, index).trim();
					}
				}
			}
		} else {
			filename = uri.getLastPathSegment();
		}
		
		// A missing or generic MIME type is guessed from the lowercased extension, so "report.PDF"
		// looks up "pdf". A name with no dot uses the whole name as the extension, and an unknown
		// extension falls back to application/octet-stream below.
		if (filename != null && !filename.isEmpty() && 
				(mimetype == null || mimetype.isEmpty() || mimetype.equalsIgnoreCase("application/octet-stream"))) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length()).toLowerCase();
			mimetype = mime.getMimeTypeFromExtension(extension);			
		}
		if (mimetype == null || mimetype.isEmpty()) {
			mimetype = "application/octet-stream";
		}
		Log.d(LOG_TAG, "onDownloadStart: filename = \"" + filename + "\", mimetype = " + mimetype);

		// For a specific MIME type, the URL itself, not a downloaded file, is offered to a viewer
		// with ACTION_VIEW. The download path is taken only when no activity resolves, or when the
		// type is generic.
		Activity context = TalrifenPluginManager.getInstance().getActivity();
		boolean doDownload = false;
		if (!mimetype.equalsIgnoreCase("application/octet-stream")) {
			// try to open 			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimetype);

			ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

			if (info != null) {
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				doDownload = true;
			}
		} else {
			doDownload = true;
		}

		// The file goes to the public Downloads directory under baseName(filename), so the stored
		// name has no directory part. VISIBILITY_VISIBLE shows a notification while the download
		// runs. mkdirs makes sure the directory exists before enqueue.
		if (doDownload) {
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setTitle(filename);
			request.setDescription(url);
			request.setMimeType(mimetype);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, baseName(filename));
			if (Build.VERSION.SDK_INT >= 11) {
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			} else {
				request.setShowRunningNotification(true);
			}
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
			dm.enqueue(request);
		}
	}
}
