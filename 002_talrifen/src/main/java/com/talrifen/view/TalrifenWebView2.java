/*
 * Hosts a JavaScript-enabled WebView inside a FrameLayout so the native side can show web content
 * as a plugin view, addressed by a numeric handle. The native side drives it through callMethod,
 * getProperty, updatePosition and the visibility methods, and receives page events back through
 * Native.SendWapperEvent. Page popups are kept in a list, and each one is destroyed when its page
 * closes it or when release runs. A page's file chooser starts an activity and waits, in a static
 * callback, for onActivityResult. Downloads open in a viewer app when one matches the MIME type,
 * and otherwise go to DownloadManager. setupWebView runs from the three framework-style
 * constructors only, so a view built with a TalrifenView has no WebView and its null-guarded
 * methods do nothing.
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
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talrifen.Native;
import com.talrifen.TalrifenActivity;
import com.talrifen.common.SystemManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.Log;
import com.talrifen.util.TalrifenElementUtils;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Callers should call setup or setHandle before the page raises events, because every event sent
 * to the native side carries the handle, which stays 0 until then.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TalrifenWebView2 extends FrameLayout implements TalrifenPluginView, TalrifenWindow, View.OnKeyListener, DownloadListener {
    private static String LOG_TAG = new String("NexacroWebView2");
    
    /**
     * Holds a WebRenderer once setupWebView has run. The edge and isPacked accessors cast it to
     * WebRenderer.
     */
    private WebView webView = null;

    /**
     * Popup WebViews created for the page. This view owns them: onCloseWindow destroys one, and
     * release destroys all that remain.
     */
    private final List<WebView> popupWebViews = new ArrayList<WebView>();
    /**
     * Kept so getProperty can read the scale that the client tracks.
     */
    private WebViewClientClass webViewClient;
    private static TalrifenView mainView = null;

    /**
     * Static, so all instances share it and the most recently built WebRenderer sets it. The file
     * chooser casts it to Activity.
     */
    private static Context m_Ctx;
    
    /**
     * Static, so only one file chooser can be pending across all instances. A second chooser
     * replaces the first callback.
     */
    private static ValueCallback mFilePathCallback;

    /**
     * Bridge object exposed to page script. Its methods run on a WebView thread, not the UI
     * thread.
     */
    public class ScriptContext {

        private TalrifenWebView2 talrifenView;

        public ScriptContext(TalrifenWebView2 talrifenView) {
            this.talrifenView = talrifenView;
        }

        @JavascriptInterface
        public void fireUserNotify(String userdata) {
        	// Uses the outer view's handle rather than the stored field, so events arriving before
        	// setHandle carry handle 0.
        	Native.SendWapperEvent(getHandle(), "on_plugin_event", "TitleChange", userdata);
        }
    }
    private class WebViewClientClass extends WebViewClient {
        private TalrifenWebView2 talrifenView;
        /**
         * One-shot flag, so scrollbars are switched on only after the first page finishes.
         */
        private boolean setting = false;
        /**
         * Latest page scale. onScaleChanged and onPageFinished both update it, and getProperty
         * reports it.
         */
        protected float scale = 1f;
        
        public WebViewClientClass(TalrifenWebView2 talrifenView) {
            this.talrifenView = talrifenView;
        }
        
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
        	super.onScaleChanged(view, oldScale, newScale);
        	scale = newScale;
        }
        
        /**
         * Returning true means the URL was handed to another app and the WebView must not load it.
         * Returning super's result lets the WebView load the URL itself.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL that is neither http nor https, or that points at the store site, is tried
            // as an app intent first.
            if ((!url.startsWith("http:") && !url.startsWith("https:")) || (url.contains("://play.google.com"))) {
            	// 웹사이트 URL 이 아닌 경우 ( !!!! ), 실행할것이 있는지 찾아 봅니다
            	Intent intent = null;
            	try {
            		// URI_INTENT_SCHEME parses "intent:" URIs into a full Intent, and on API 22
            		// and later the android-app: scheme is accepted as well.
            		int flags = Intent.URI_INTENT_SCHEME;
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            			flags |= Intent.URI_ANDROID_APP_SCHEME;
            		}
            		intent = Intent.parseUri(url, flags);
            		// 웹 페이지가 지정한 컴포넌트/셀렉터는 무시하고 브라우저에서 열 수 있는 액티비티만 허용
            		intent.addCategory(Intent.CATEGORY_BROWSABLE);
            		// Clearing the component and selector, together with the BROWSABLE category,
            		// means the system picks only activities that declare themselves browsable,
            		// never a class the page names.
            		intent.setComponent(null);
            		intent.setSelector(null);
            		view.getContext().startActivity(intent);
            		return true;
            	} catch (URISyntaxException e) { // 비정상 URL 일경우 try-catch 발생
            		// A malformed URI falls through to super, so the WebView tries to load it as a
            		// normal URL.
            		android.util.Log.d(LOG_TAG, "syntax error", e);
            	} catch (ActivityNotFoundException e) { // 위에서 발생한 Syntax 는 무시 하지만 이 Exception 은 반드시 잡아 보아야 합니다. ( 실행 시도 했지만 실행할것을 찾지 못한경우 )
            		android.util.Log.d(LOG_TAG, "activity not found", e);
            		// intent is never null here, because ActivityNotFoundException can only come
            		// after parseUri has succeeded.
            		String package_name = intent.getPackage(); // intent:// 스키마로 호출한경우 플레이 스토어가 호출될수 있는데, 아래 market://details?id= 부분이 없어서 오류가 발생함 그래서 걍 추가해줌
            		if (package_name != null) {
            			String market_query = "market://details?id=" + package_name;
            			try {
            				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market_query)));
            				return true;
            			} catch (ActivityNotFoundException e2) {
            				android.util.Log.d(LOG_TAG, "activity not found", e2);
            			}
            		}
            	}
            	
            	return super.shouldOverrideUrlLoading(view, url);
            } else {
            	return super.shouldOverrideUrlLoading(view, url);
            }
        }
        
        /**
         * Runs for the main WebView only, since popups get no client. The cast below relies on
         * that, because only the main view is a WebRenderer.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void onPageFinished(WebView view, String url) {
            android.util.Log.i(LOG_TAG, "onPageFinished url : " + url);
            // setupWebView turns scrollbars off, and this turns them on, as overlays, once the
            // first page has finished.
            if(!setting) {
            	setting = true;
            	view.setHorizontalScrollBarEnabled(true);
            	view.setHorizontalScrollbarOverlay(true);
            	view.setVerticalScrollBarEnabled(true);
            	view.setVerticalScrollbarOverlay(true);
            }
            // Refreshes the scale even when onScaleChanged never fired, so getProperty is valid
            // after each load.
            scale = view.getScale();
            // The native side receives the new URL twice: once as a device event and once as a
            // DocumentComplete plugin event for this handle.
            Native.SendWapperDeviceEvent("LocationURL", url);
        	Native.SendWapperEvent(getHandle(), "on_plugin_event", "DocumentComplete", url);
        	((WebRenderer)view).edge.set();
            super.onPageFinished(view, url);
        }
    }

    /**
     * Records which content edges the last overscroll hit. WebRenderer writes it and the isEdge
     * accessors read it. All four flags start false because Java boolean fields default to false.
     */
    private class WebViewEdge {
    	protected boolean top, right, left, bottom;

    	protected WebViewEdge() {
      	  this.top = false;
      	  this.right = false;
      	  this.left = false;
        }
        
        /**
         * Clears every flag. onPageFinished calls it so a new page starts with no edge reported.
         */
        protected void set() {
        	this.bottom = false;
        	this.top = false;
        	this.right = false;
        	this.left = false;
        }
    }
    
    /**
     * A WebView that records which edges its content has overscrolled against. Its context must be
     * a TalrifenActivity, or the cast in the constructor throws ClassCastException.
     */
    protected class WebRenderer extends WebView {
    	private TalrifenWebView2 parent;
    	protected WebViewEdge edge;

    	/**
    	 * Registers the outer view with the activity as its web view interface. A second instance
    	 * replaces the first registration.
    	 */
    	public WebRenderer(Context context, TalrifenWebView2 self) {
    		super(context);

    		m_Ctx = context;
    		this.parent = self;
    		this.edge = new WebViewEdge();
    		((TalrifenActivity)(m_Ctx)).setTalrifenWebView2Inteface(self);
    	}
    	
    	/**
    	 * WebView calls this when a scroll is clamped at the content limit. Clamped axes mark the
    	 * edge that was reached, and unclamped axes clear both of their flags.
    	 */
    	@Override
    	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

    		if(clampedX) {
    			int w = this.getWidth();
    			int hsr = this.computeHorizontalScrollRange();
    			// Content exactly as wide as the view cannot scroll either way, so both side edges
    			// count as reached.
    			if(w == hsr) {
    				edge.left = edge.right = true;
    			} else {
    				// For example, with width 1080, range 2000 and a clamp at scrollX 920, the
    				// right edge is set. A clamp at scrollX 0 sets the left edge.
    				if(scrollX <= 0) edge.left = true;
    				else edge.right = true;
    			}
    		}  else {
    			edge.left = false;
    			edge.right = false;
    		}
    	      
    		// The vertical axis follows the same rules as the horizontal one, using height and the
    		// vertical scroll range.
    		if(clampedY) {
    			int h = this.getHeight();
    			int vsr = this.computeVerticalScrollRange();
    			if(h == vsr) {
    				edge.top = edge.bottom = true;
    			} else {
    				if(scrollY <= 0) edge.top = true;
    				else edge.bottom = true;
    			}
        	} else {
        		edge.top = false;
        		edge.bottom = false;
        	}
    	}
    	
    	/**
    	 * True only when the content matches the view on both axes, so no scroll is possible at
    	 * all.
    	 */
    	private boolean isPacked() {
    		if(this.getWidth() == this.computeHorizontalScrollRange() &&
    				this.getHeight() == this.computeVerticalScrollRange())
    			return true;
    		return false;
    	}
    	
    }

    /**
     * Native identifiers for this element and its parent window. They stay 0 until setHandle runs.
     */
    private long handle;
    private long parentHandle;
    /**
     * Only setVisible changes this flag. show and hide leave it as it is, so isVisible reports the
     * last setVisible value.
     */
    private boolean visible = true;
    private boolean enable = true;

    /**
     * Touch focus is withheld at creation. setFocus and setAccessibilityFocus grant it later.
     */
    public TalrifenWebView2(Context context) {
        super(context);
        setFocusableInTouchMode(false);
        clearFocus();
        setupWebView();
    }

    public TalrifenWebView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusableInTouchMode(false);
        clearFocus();
        setupWebView();
    }

    public TalrifenWebView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusableInTouchMode(false);
        clearFocus();
        setupWebView();
    }
	
	/**
	 * Stores the TalrifenView in a static field and skips setupWebView, so webView stays null for
	 * this instance.
	 */
	public TalrifenWebView2(Context context, TalrifenView talrifenView) {
        super(context);
        mainView = talrifenView;
    }
	
    // webView 만들어 주고 속성을 설정하는 부분
    @SuppressLint({ "InlinedApi", "NewApi" })
	private void setupWebView() {
    	CookieManager cookieManager = CookieManager.getInstance();
    	if (!cookieManager.acceptCookie()) {
    		cookieManager.setAcceptCookie(true);	
    	}
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
    		if(CookieManager.allowFileSchemeCookies() != true) {
    			CookieManager.setAcceptFileSchemeCookies(true);
    		}
    	}
    	
        // Creating the WebRenderer also stores the context in m_Ctx and registers this view with
        // the activity, so the context must be a TalrifenActivity.
        webView = new WebRenderer(getContext(), this);
        webView.getSettings().setJavaScriptEnabled(true);

        // Handles popups, window closing and file choosing for the main WebView.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // 새로운 WebView 생성
                WebView newWebView = new WebView(getContext());
                // Tracked at once, so the popup can still be destroyed by onCloseWindow or
                // release.
                popupWebViews.add(newWebView);
     
                // WebView에 JavaScript 기능 활성화
                newWebView.getSettings().setJavaScriptEnabled(true);

                // Third-party cookie acceptance is set per WebView, so each popup needs its own
                // call, just like the main view below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!CookieManager.getInstance().acceptThirdPartyCookies(newWebView)) { // allow third party cookies.
                    	CookieManager.getInstance().setAcceptThirdPartyCookies(newWebView, true);
                    }
                }

                // WebView를 Transport 객체에 설정
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // The page's popup is bound to this WebView once the message is sent back to the
                // WebView that asked for it.
                transport.setWebView(newWebView);

                // 새로운 Message타입 실행을 통해 새로운 WebView를 Context에 등록
                resultMsg.sendToTarget();

                // true tells WebView that a window was supplied. Returning false would mean the
                // popup was refused.
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // Only tracked popups are destroyed, so a duplicate close, or a close for any
                // other WebView, is ignored.
                if (popupWebViews.remove(window)) {
                    window.destroy();
                }
            }
            
            // The chooser parameters are ignored: any type is offered through ACTION_GET_CONTENT
            // with the openable category.
            public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            	mFilePathCallback = filePathCallback;
            	
            	Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            	i.addCategory(Intent.CATEGORY_OPENABLE);
            	i.setType("*/*");
            	Activity mainActivity = (Activity)m_Ctx;
            	
            	
            	// m_Ctx is null only when no WebRenderer exists yet. Returning false tells WebView
            	// that no chooser was shown.
            	if (mainActivity == null) {
            		Log.e(LOG_TAG, "[TalrifenWebView2] main activity is null.");
            		return false;
            	}
            	
            	// onActivityResult takes no request code, so the activity must pass it only the
            	// result of request 2004.
            	mainActivity.startActivityForResult(i, 2004);
            	
            	return true;
            }

        });
            
        webViewClient = new WebViewClientClass(this);
        webView.setWebViewClient(webViewClient);
        
        
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        
        // Multiple-window support is what makes onCreateWindow above receive window.open calls.
        webView.getSettings().setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!cookieManager.acceptThirdPartyCookies(webView)) { // allow third party cookies.
            	cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
        }
        webView.setDownloadListener(this);
        
        // Scrollbars start off and are switched on by onPageFinished after the first load.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Exposes ScriptContext to page script as window.talrifen. A call to
        // talrifen.fireUserNotify(data) sends a TitleChange plugin event. Only @JavascriptInterface
        // methods are reachable from script.
        webView.addJavascriptInterface(new ScriptContext(this), "talrifen");
        
        // The WebView is not focusable in touch mode until setFocus or setAccessibilityFocus
        // grants it.
        webView.setFocusableInTouchMode(false);
        webView.clearFocus();
        webView.setOnKeyListener(this);
        webView.setBackgroundColor(Color.TRANSPARENT);//background를 투명으로 설정
        // For two device model names, on older API ranges, the WebView draws with a software layer
        // instead of hardware acceleration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	String brand = SystemManager.getDeviceModelName();
        	if (brand.equalsIgnoreCase("PANTECH") && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        	}
        	if (brand.equalsIgnoreCase("LGE")) {
        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || 
        				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
        			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        		}
        	}
        }

        // This fill layout holds until updatePosition replaces it with the native bounds.
        LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        addView(webView, params);
        // Listening on both this layout and the WebView lets Back and Menu be handled whichever
        // one has focus.
        this.setOnKeyListener(this);
    }    

    /**
     * Completes the pending file chooser. On Lollipop and later the platform parser turns the
     * result into URIs, and on older versions the single data URI is wrapped in an array.
     */
    public void onActivityResult(int resultCode, Intent i) {
		if (resultCode == Activity.RESULT_OK) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, i));
			}
			else {
				mFilePathCallback.onReceiveValue(new Uri[]{i.getData()});
			}
			mFilePathCallback = null;
		}
		else {
			// Delivering null on cancel ends the page's pending chooser with no files.
			mFilePathCallback.onReceiveValue(null);
		}
    }
   
    /**
     * Applies the visible flag. Hiding also deactivates the view and makes it unfocusable,
     * matching what hide does.
     */
    @SuppressLint("NewApi")
	private void setProperty(TalrifenWebView2 view) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
            onVisibilityChanged(view, View.VISIBLE);
        } else {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		view.setActivated(false);
        	}
        	view.setFocusable(false);
            view.setVisibility(View.INVISIBLE);
            onVisibilityChanged(view, View.INVISIBLE);
        }
    }
    
    /**
     * Rounds to n decimals. For example, round(1.2345, 2) computes Math.round(123.45) = 123, then
     * 123 / 100 = 1.23.
     */
    private double round(double d, int n) {
    	return (Math.round(d * Math.pow(10, n)) / Math.pow(10, n));
    }
    
    /**
     * Rewrites the page's viewport meta tag to match the native element's size. evaluateJavascript
     * is used from KitKat on, and a javascript: URL before that.
     */
    protected void updateViewport() {
    	if(webView == null) return;
    	
    	String script = makeViewportScript();
    	android.util.Log.d(LOG_TAG, "script = \"" + script + "\"");
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		webView.evaluateJavascript(script, null);
    	} else {
    		webView.loadUrl("javascript:" + script);
    	}
    }
    
    /**
     * Builds a script that sets the viewport content from the element bounds and the screen scale
     * limits. initial-scale maps the element's native width onto the WebView's actual width.
     */
    protected String makeViewportScript() {
    	Rect clientRect = new Rect(webView.getLeft(), webView.getTop(),
    			webView.getRight(), webView.getBottom());
    	Rect boundRect = TalrifenElementUtils.getBoundRect(handle);
    	// Ratio of on-screen pixels to native bound width. For example, a client width of 720 with
    	// a bound width of 360 gives 2.0.
    	double srcScale = (double)clientRect.width() / (double)boundRect.width();
    	
    	int initialScale = TalrifenElementUtils.getCurrentScreenWidth();
    	double minScale = TalrifenElementUtils.getCurrentScreenMinimumScale();
    	double maxScale = TalrifenElementUtils.getCurrentScreenMaximumScale();
    	
    	
    	// With no screen width or bound width, the page starts at the minimum scale.
    	double initialFactor = minScale;
    	
    	if (initialScale > 0 && boundRect.width() > 0) {
    		// Continuing the example, a screen width of 360 gives (360 / 720) × 2.0 = 1.0 after
    		// rounding.
    		double targetScale = ((double)initialScale / (double)clientRect.width()) * srcScale;
    		initialFactor = round(targetScale, 2);
    	}
    	
    	// When min equals max, the scale is fixed, and moving one limit must move the other too.
    	boolean fixedScale = (minScale == maxScale);
    	// A limit of 0 means unset and is never widened. Otherwise a limit is widened to include
    	// initialFactor: with min = max = 0.5 and a factor of 1.0, max becomes 1.0 and the fixed
    	// min follows to 1.0.
    	if(minScale != 0 && initialFactor < minScale) {
    		minScale = initialFactor;
    		if(fixedScale)
    			maxScale = minScale;
    	}
    	if(maxScale != 0 && initialFactor > maxScale) {
    		maxScale = initialFactor;
    		if(fixedScale)
    			minScale = maxScale;
    	}
    	
    	// The CSS width is the screen width when known, otherwise the element's bound width. If
    	// both are 0, the script uses device-width.
    	int width = initialScale > 0 ? initialScale : boundRect.width();
    	
    	String userScalable = TalrifenElementUtils.getViewportUserScalable(handle)?"yes":"no";
    	String viewportValue = null;
    	
    	// Both branches build the same content. Before KitKat, target-densitydpi=device-dpi is
    	// appended as well.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		String widthValue = "device-width";
    		if (width > 0) {
    			widthValue = String.format("%s", Long.toString(width));
    		}
    		viewportValue = "viewport.content = " + "\"" +
        			"initial-scale=" + initialFactor + ", " +
        			"user-scalable=" + userScalable + ", " +
        			"width=" + widthValue;
    		if(minScale > 0) {
    			viewportValue += ", minimum-scale=" + minScale;
    		}
    		if(maxScale > 0) {
    			viewportValue += ", maximum-scale=" + maxScale;
    		}
    		viewportValue += "\";"; 
    	} else {
    		String widthValue = "device-width";
    		if (width > 0) {
    			widthValue = String.format("%s", Long.toString(width));
    		}
    		viewportValue = "viewport.content = " + "\"" +
        			"initial-scale=" + initialFactor + ", " +
        			"user-scalable=" + userScalable + ", " +
        			"width=" + widthValue;
    		if(minScale > 0) {
    			viewportValue += ", minimum-scale=" + minScale;
    		}
    		if(maxScale > 0) {
    			viewportValue += ", maximum-scale=" + maxScale;
    		}
    		viewportValue += ", target-densitydpi=device-dpi\";"; 
    	}

    	StringBuilder builder = new StringBuilder();

    	// The generated function reuses the first meta element named "viewport", or creates one in
    	// the head when none exists, and then sets its content.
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
    	builder.append(viewportValue);
    	builder.append("} else {");
    	builder.append(viewportValue);
    	builder.append("};");
    	// Splits the content on commas and writes the joined string back through setAttribute.
    	builder.append("contents = viewport.content.split(\",\");");
    	builder.append("viewport.setAttribute('content', contents.toString());");
    	builder.append("})();");
    	
    	return builder.toString();
    }
    
    /**
     * The edge accessors report the flags of the last overscroll. onPageFinished clears them all.
     */
    protected boolean isEdgeLeft() {
    	return ((WebRenderer)this.webView).edge.left;
    }
    
    protected boolean isEdgeRight() {
    	return ((WebRenderer)this.webView).edge.right;
    }

    protected boolean isEdgeTop() {
    	return ((WebRenderer)this.webView).edge.top;
    }
    
    protected boolean isEdgeBottom() {
    	return ((WebRenderer)this.webView).edge.bottom;
    }
    
    protected boolean isPacked() {
    	return ((WebRenderer)this.webView).isPacked();
    }
    
    /**
     * The window manager sees each touch before the WebView does, so focus can move to this view
     * first.
     */
    @Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		TalrifenWindowManager.getInstance().updateFocus(this, event);
    	return super.dispatchTouchEvent(event);
	}
    
	/***********************************************************************
	 * implementation for TalrifenWindow
	 **********************************************************************/
	@Override
	public void setup(long handle, long parentHandle) {
		// setup is only an alias for setHandle.
		setHandle(handle, parentHandle);
	}

	@Override
	public void clipboardAction(int nAction, long lParam) {

	}

	@Override
	public void imeAction(int nAction, int lParam, long nData) {

	}

	@Override
	public void resize(Rect bound) throws TalrifenWindowException {
	}

	@Override
	public int getMapZoomLevel() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public int getMapViewMode() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public int[] getCenterLocation() throws TalrifenWindowException {
		return null;
	}

	@Override
	public void setCenterLocation(int mlat, int mlon) throws TalrifenWindowException {

	}

	/**
	 * Acts only on a change of focus. Losing focus takes touch focus away from the WebView.
	 * Gaining it grants touch focus and tells the parent window, if the window manager knows one,
	 * through childToParentNotify.
	 */
	@Override
	public void setFocus(boolean nFocus, MotionEvent e) {
		if(hasFocus() && !nFocus) {
			android.util.Log.v(LOG_TAG, "TalrifenWebview_Focus Kill - HandleID: " + getHandle());
			webView.setFocusableInTouchMode(false);
			webView.clearFocus();
		} else if(hasFocus() == false && nFocus) {
			android.util.Log.v(LOG_TAG, "TalrifenWebview_Focus Set - HandleID: " + getHandle());
			webView.setFocusableInTouchMode(true);
			TalrifenWindow parentWindow = TalrifenWindowManager.getInstance().getWindow(getParentHandle());
			android.util.Log.e(LOG_TAG, "parentWindow : " + parentWindow + " getParentHandle() : " + getParentHandle());
			if (parentWindow != null ) {
				parentWindow.childToParentNotify(true, e, getHandle());
			}
		}
	}
	
	@Override
	public void childToParentNotify(boolean isFocused, MotionEvent e, long handle) {

	}

	/**
	 * Each hover asks the window manager for accessibility focus on this handle, then dispatches
	 * normally.
	 */
	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {
		TalrifenWindowManager.getInstance().requestAccessibilityFocus(getHandle());
		return super.dispatchHoverEvent(event);
	}

	@Override
	public void setAccessibilityFocus(boolean isFocused) {
		if(webView == null) return;
		// Gaining accessibility focus makes the WebView fully focusable and requests focus with
		// FOCUS_DOWN. Losing it only removes focusability.
		if (isFocused) {
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			webView.requestFocus(View.FOCUS_DOWN);
		} else {
			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);
		}
	} 

	/***********************************************************************
	 * implementation for nexacroplugin
	 **********************************************************************/
	@Override
	public List<String> requiredPermissions() {
		return null;
	}

	@Override
	public void setHandle(long handle, long parentHandle) {
		this.handle = handle;
		this.parentHandle = parentHandle;
		android.util.Log.e(LOG_TAG, "setHandle handle : " + handle + " parentHandle : " + parentHandle);
	}

	@Override
	public long getHandle() {
		return handle;
	}
	
	@Override
	public long getParentHandle() {
		return parentHandle;
	}
	
	@Override
	public String getPluginName() {
		return null;
	}

	@Override
	public void setPluginName(String pluginName) {

	}

	@Override
	public String getObjectId() {
		return null;
	}

	@Override
	public void setObjectId(String ObjectId) {

	}

	@Override
	public boolean isView() {
		return true;
	}

	@Override
	public void init() {

	}

	/**
	 * Destroys the main WebView and every tracked popup, then detaches all children from this
	 * layout.
	 */
	@Override
	public void release() {
        if(webView != null)
        {
			webView.removeAllViews();
        	webView.destroyDrawingCache();
        	webView.destroy();
        }
		// Popups are destroyed here, but the closing page is not told. The list is cleared
		// afterwards so onCloseWindow finds nothing to destroy twice.
		for (WebView popup : popupWebViews) {
			popup.destroy();
		}
		popupWebViews.clear();
		removeAllViews();
		destroyDrawingCache();
	}

	@Override
	public void show() throws TalrifenPluginException {
		setVisibility(View.VISIBLE);
        onVisibilityChanged(this, View.VISIBLE);
	}
	
	/**
	 * Mirrors the hidden branch of setProperty: deactivate, drop focusability, then hide. The
	 * visible flag is left unchanged.
	 */
	@Override
	public void hide() throws TalrifenPluginException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		setActivated(false);
    	}
    	setFocusable(false);
        setVisibility(View.INVISIBLE);
        onVisibilityChanged(this, View.INVISIBLE);
	}

	@Override
	public boolean isVisible() throws TalrifenPluginException {
		return visible;
	}

	/**
	 * Stores the flag and applies it at once through setProperty.
	 */
	@Override
	public void setVisible(boolean visible) throws TalrifenPluginException {
		this.visible = visible;
		setProperty(this);
	}

	/**
	 * Stores the flag and reapplies the visibility state through setProperty.
	 */
	@Override
	public void setEnable(boolean enable) throws TalrifenPluginException {
		this.enable = enable;
		setProperty(this);
	}

	/**
	 * Sizes this layout to the element's visible (real) bounds inside its parent, then offsets the
	 * WebView so its full bounds line up, which clips any part outside the visible area.
	 */
	@Override
	public void updatePosition() throws TalrifenPluginException {
		Rect obound = TalrifenElementUtils.getRect(getHandle());
		Rect rbound = TalrifenElementUtils.getRealBoundRect(getHandle());
		// Missing bounds become empty rectangles, so the layout below still runs with zero sizes.
		if (rbound == null)
			rbound = new Rect();
		if (obound == null)
			obound = new Rect();
		
		// An empty visible area hides the view, but the layout is still updated afterwards.
		if (rbound.isEmpty()) {
			hide();
		}

		// Makes the full rectangle relative to the visible one. For example, a full
		// (100,200)-(500,600) inside a visible (120,220)-(480,580) becomes (-20,-20)-(380,380).
		obound.offsetTo(obound.left - rbound.left, obound.top - rbound.top);

		FrameLayout.LayoutParams params = new LayoutParams(rbound.width(), rbound.height());
		params.setMargins(rbound.left, rbound.top, rbound.right, rbound.bottom);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		
		// The cast assumes the parent is a FrameLayout. When there is no parent, only the inner
		// WebView is laid out.
		FrameLayout parent = (FrameLayout) this.getParent();
		if (parent != null)
			parent.updateViewLayout(this, params);

		params = new LayoutParams(obound.width(), obound.height());
		params.setMargins(obound.left, obound.top, obound.right, obound.bottom);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		
		// The WebView is moved only while it is still this layout's child, which it no longer is
		// after release.
		if (webView != null && webView.getParent() == this)
			updateViewLayout(webView, params);
	}

	/**
	 * Property names are matched ignoring case, with or without a hyphen. ContentHeight comes from
	 * WebView.getContentHeight, and scale is the page scale the client tracks.
	 */
	@Override
	public String getProperty(String propertyName) throws TalrifenPluginException {
		if(webView != null && this.webViewClient != null) {
			if (propertyName.equalsIgnoreCase("ContentHeight") || propertyName.equalsIgnoreCase("Content-Height")) {
				return String.valueOf(webView.getContentHeight());
			} else if(propertyName.equalsIgnoreCase("scale")) {
				return String.valueOf(webViewClient.scale);
			} else if (propertyName.equalsIgnoreCase("AdjustedScale") || propertyName.equalsIgnoreCase("Adjusted-Scale")) {
				// Converts the page scale into native window terms. For example, 2.0 × 1.5 / 3.0 =
				// 1.0.
				return String.valueOf(webViewClient.scale * TalrifenElementUtils.getNativeWindowScaleX() / TalrifenElementUtils.getTargetScale());
			}
		}
		// Unknown names, and any call made before setupWebView, return null.
		return null;
	}

	@Override
	public void setProperty(String propertyName, String propertyValue) throws TalrifenPluginException {

	}

	/**
	 * Navigate loads args as a URL. GoBack and GoForward move only when history allows. Any other
	 * name is logged and ignored.
	 */
	@Override
	public String callMethod(String methodName, String args) throws TalrifenPluginException {
		android.util.Log.i(LOG_TAG, "callMethod name : " + methodName + " args : " + args);
		boolean returnValue = false;
		if (methodName.equals("Navigate")) {
			if(webView != null) {
				webView.loadUrl(args);
				returnValue = true;
			}
		} else if (methodName.equals("GoBack")) {
			if (webView != null) {
				if (webView.canGoBack()) {
					webView.goBack();
					returnValue = true;
				}
			}
		} else if (methodName.equals("GoForward")) {
			if (webView != null) {
				if (webView.canGoForward()) {
					webView.goForward();
					returnValue = true;
				}
			}
		} else if (methodName.equals("Refresh")) {
			if (webView != null) {
				webView.reload();
				returnValue = true;
			}
		} else {
			android.util.Log.i(LOG_TAG, "methodName : " + methodName);
		}
		// "true" means the action was actually started. For example, GoBack with no history
		// returns "false".
		return returnValue ? "true" : "false";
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
	 * Back first walks the WebView history. With no history left, focus is dropped so the key
	 * reaches the parent TalrifenView, then touch focus is allowed again. Back and Menu are always
	 * consumed on ACTION_DOWN, and their ACTION_UP is not consumed.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
        // A Back press with history goes back one page inside the WebView instead of leaving it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	if (webView.canGoBack()) {
        		webView.goBack();
        		return true;
            } else {
            	webView.setFocusableInTouchMode(false);
            	webView.clearFocus();
            	ViewParent parent = getParent();
            	if (parent instanceof TalrifenView) {
            		TalrifenView talrifenView = (TalrifenView)parent;
            		talrifenView.sendKeyEvent(event);
            	}
            	webView.setFocusableInTouchMode(true);
            	
            	return true;
            }
        } else if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
        	
        	// Menu does not check history. It always goes straight to the parent handoff.
        	webView.setFocusableInTouchMode(false);
        	webView.clearFocus();
        	ViewParent parent = getParent();
        	if (parent instanceof TalrifenView) {
        		TalrifenView talrifenView = (TalrifenView)parent;
        		talrifenView.sendKeyEvent(event);
        	}
        	webView.setFocusableInTouchMode(true);
        	
        	return true;
        }
        return false;
    }
	
	// Regular expression to match "attachment;filename=filename".
    private static final Pattern CONTENT_DISPOSITION_PATTERN =
            Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);

	/**
	 * Picks a file name and MIME type for a download, then opens the URL in a viewer app that
	 * handles that type, or queues it with DownloadManager when none can.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Uri downloadUri = Uri.parse(url);
		String filename = null;
		// guessFileName supplies a default. The pattern below overrides it only when the header is
		// an attachment with a filename.
		if (null != contentDisposition && !contentDisposition.isEmpty()) {
			filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
			try {
				// Group 1 captures an optional opening quote, and \1 requires the same closing
				// quote. For example, attachment; filename="docs/report.pdf" gives group 2 =
				// docs/report.pdf.
				Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
				if (m.find()) {
					filename = m.group(2);
					if (null != filename) {
						// Keeps only the text after the last slash, so docs/report.pdf becomes
						// report.pdf. A name with no slash gives index 0 and stays as it is.
						int index = filename.lastIndexOf('/') + 1; 
						if (index > 0) {
							filename = filename.substring(index);
						}
					}
				}
			}
			catch (IllegalStateException e) {
				android.util.Log.e(LOG_TAG, "match operation failed.", e);
			}
		}
		else {
			// Without Content-Disposition, the name is the URL's last path segment.
			filename = downloadUri.getLastPathSegment();
			if (null != filename) {
				filename = filename.substring(filename.lastIndexOf('/') + 1);
			}
		}
		
		// A missing or generic MIME type is looked up from the file extension instead.
		if (null != filename && !filename.isEmpty() && 
			(null == mimetype || mimetype.isEmpty() || mimetype.equalsIgnoreCase("application/octet-stream"))) {
			MimeTypeMap mtm = MimeTypeMap.getSingleton();
			// Takes the lower-cased text after the last dot: report.PDF gives pdf. A name with no
			// dot gives -1 + 1 = 0, so the whole name is used as the extension.
			String extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length()).toLowerCase();
			mimetype = mtm.getMimeTypeFromExtension(extension);
		}
		// The extension lookup returns null for unknown extensions, which falls back to the
		// generic type.
		if (null == mimetype || mimetype.isEmpty()) {
			mimetype = "application/octet-stream";
		}
		
		android.util.Log.d(LOG_TAG, "onDownloadStart: filename = \"" + filename + "\", mimetype = " + mimetype);
		
		Activity activity = TalrifenPluginManager.getInstance().getActivity();
		
		boolean isCanceled = false;
		// A generic type is never offered to a viewer and always goes to the download path.
		if (!mimetype.equalsIgnoreCase("application/octet-stream")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(downloadUri, mimetype);
			// MATCH_DEFAULT_ONLY limits the match to activities that accept implicit intents, the
			// same set startActivity would use.
			ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (null != resolveInfo) {
				try {
					activity.startActivity(intent);
					isCanceled = false;
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				isCanceled = true;
			}
		} else {
			isCanceled = true;
		}
		
		// 열 수 있는 앱이 없으면 DownloadManager로 다운로드
		if (isCanceled) {
			// Without a file name there is no destination, so nothing is downloaded.
			if (null == filename) {
				android.util.Log.e(LOG_TAG, "onDownloadStart: filename is NULL.");
				return;
			}
			DownloadManager dm = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(downloadUri);
			request.setTitle(filename);
			request.setDescription(url);
			request.setMimeType(mimetype);
			// The file is saved under the public Downloads directory with the chosen name.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}
			else {
				request.setShowRunningNotification(true);
			}
			
			// Creates the Downloads directory if it does not exist yet, before the request is
			// queued.
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			dir.mkdirs();
			
			// DownloadManager performs the transfer itself and shows a notification that stays
			// after completion on HONEYCOMB and later.
			dm.enqueue(request);
		}
	}
}
