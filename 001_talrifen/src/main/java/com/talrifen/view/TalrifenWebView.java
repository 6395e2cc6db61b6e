/*
 * Presents web content as a handle-addressed window and plugin view. The host registers it through
 * setup, drives navigation with string commands in callMethod, and places or shows it through
 * updatePosition, show, hide, setVisible and setEnable. Finished page loads and calls from page
 * script go back to native code through Native.SendWapperEvent, tagged with this view's handle.
 * Touches pass through TalrifenWindowManager.updateFocus, which calls back into setFocus, and that
 * in turn tells the parent window. getBitmap snapshots the drawing cache into one shared
 * ImageDescription.
 */
package com.talrifen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talrifen.Native;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

@SuppressLint("NewApi")
public class TalrifenWebView extends WebView implements TalrifenWindow, TalrifenPluginView{

	private static String LOG_TAG = new String("TalrifenWebView");
	/**
	 * Both handles are 0 until setHandle runs, so any event sent before setup carries handle 0.
	 */
	private long handle;
	private long parentHandle;
	
	public class TalrifenJavascriptInterface {
	    private TalrifenWebView webView;

	    public TalrifenJavascriptInterface(TalrifenWebView webView) {
	        this.webView = webView;
	    }
	    
	    /**
	     * Page script calls this off the UI thread. getHandle resolves to the enclosing view, not
	     * the webView field. For example, talrifen.fireUserNotify("Inbox") sends
	     * ("on_plugin_event", "TitleChange", "Inbox").
	     */
	    @JavascriptInterface
	    public void fireUserNotify(String userdata) { 
	    	Log.d(LOG_TAG, "fireUserNotify userdata : " + userdata);
	    	Native.SendWapperEvent(getHandle(), "on_plugin_event", "TitleChange", userdata);
	    }
	}
	
    /**
     * Only this constructor configures the view. The AttributeSet constructors call just the
     * superclass, so a view built through them gets no JavaScript, no clients, no zoom settings
     * and no talrifen interface.
     */
    @SuppressLint("SetJavaScriptEnabled")
	public TalrifenWebView(Context context) {
    	super(context);  
        setId(69905);
  
        getSettings().setJavaScriptEnabled(true);   // Activate JavaScript
        
        setWebChromeClient(new WebChromeClient());  // Default WebChrome Client
        
        setWebViewClient(new WebViewClientClass()); // Custom the behavior of the browser instance rather than starting a default web browser
        
        getSettings().setUseWideViewPort(true);  
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
      
        getSettings().setGeolocationEnabled(true);
        
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
  
        getSettings().setLoadWithOverviewMode(true);
  
        setHorizontalScrollBarEnabled(true);
        setHorizontalScrollbarOverlay(true);
  
        setVerticalScrollBarEnabled(true);
        setVerticalScrollbarOverlay(true);
        
        addJavascriptInterface(new TalrifenJavascriptInterface(this), "talrifen");

  
        setInitialScale(TalrifenElementUtils.getScale(-1));

	  	// Starts unfocused. Focus in touch mode is turned on later only by setFocus, once
	  	// TalrifenWindowManager picks this window.
	  	setFocusableInTouchMode(false);
		clearFocus();
		
		setBackgroundColor(0x00000000);
		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }
    }
    
    
    public TalrifenWebView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    
    public TalrifenWebView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
    
    /**
     * @param handle Window handle, defined by talrifen application.
     * @param parentHandle Window handle, defined by talrifen application.
     */
	public void setup(long handle, long parentHandle) {
		this.setHandle(handle, parentHandle);
	}
	
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// Lets the window manager move focus here before the normal WebView touch handling runs.
		// The manager calls setFocus only when another window, or none, held focus.
		TalrifenWindowManager.getInstance().updateFocus(this, event);

		return (super.onTouchEvent(event));
	}

    @Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    	super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	/**
	 * Keeps every link inside this view: the URL is loaded here and true is returned, so no other
	 * app is asked to open it.
	 */
	private class WebViewClientClass  extends WebViewClient
    {
		
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
			view.loadUrl(url);
			return true;
        }
		
		@Override
        public void onPageFinished(WebView view, String url) {
			Log.i(LOG_TAG, "onPageFinished url : " + url);
			
			// The finished URL is reported twice: as a DocumentComplete plugin event for this
			// handle, then as a LocationURL device event with no handle.
			Native.SendWapperEvent(getHandle(), "on_plugin_event", "DocumentComplete", url);
			
  		  	Native.SendWapperDeviceEvent("LocationURL", url);
			super.onPageFinished(view, url);
        }
    }
	
	public long getHandle() {
		return handle;
	}

	@Override
	public void resize(Rect rect) throws TalrifenWindowException {

	}
	
	/**
	 * When there is no forward history, this only logs, so callMethod gives its caller no sign of
	 * failure.
	 */
	private void setGoForward()
	{
		if(canGoForward() == true)
			goForward();
		else
			Log.e(LOG_TAG, "Cannot Page GoForward");
			
	}
	
	private void setGoBack()
	{
		if(canGoBack() == true)
			goBack();
		else
			Log.e(LOG_TAG, "Cannot Page GoBack");
	}
	
	private void setRefresh()
	{
		reload();
	}
	private void setloadUrl(String url)
	{
		loadUrl(url);
	}
	
	
	/**
	 * Scratch state for getBitmap. bitmap and imageBuffer are rebuilt on each capture. imageInfo
	 * is one instance that is reused and returned every time.
	 */
	private Bitmap bitmap = null;
	private ByteBuffer imageBuffer = null;
	private ImageDescription imageInfo = new ImageDescription();
	
	public void convertBitmap() {
	
	    setDrawingCacheEnabled(true);
	      
	    // This is null when there is nothing to draw. In that case setBitmapToArray skips,
	    // setImageDescription only logs, and imageInfo keeps its previous values.
	    bitmap = getDrawingCache();
	    
	    setBitmapToArray();
		destroyDrawingCache();
		setDrawingCacheEnabled(false);
		
		setImageDescription();

	}
	
	private void setBitmapToArray()
	{
		if(bitmap != null)
		{
			// Four bytes per pixel: a 100 x 50 view needs 100 * 50 * 4 = 20000 bytes, the exact
			// size of an ARGB_8888 copy.
			imageBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
		    
		    int bitPerPixel = bitmap.getRowBytes() / bitmap.getWidth();
		    
		    // convert to ARGB_8888 before copying the pixels
		    if(bitPerPixel != 32)
		    	bitmap.copy(Bitmap.Config.ARGB_8888,true).copyPixelsToBuffer(imageBuffer);
		    else
		    	bitmap.copyPixelsToBuffer(imageBuffer);
		}
	}
	
	private void setImageDescription()
	{
	    if(bitmap != null)
	    {
	    	imageInfo.height = bitmap.getHeight();
	    	imageInfo.width = bitmap.getWidth();
			// Hands out the buffer's backing array itself. The clear() below only resets the
			// position and limit, so the bytes stay in image_data.
			imageInfo.image_data = imageBuffer.array();
			
			Log.i(LOG_TAG, "ImageDescription bitmap : " + bitmap + " imageInfo.height : " + imageInfo.height + " imageInfo.width : " + imageInfo.width);
			
		    bitmap.recycle();
		    imageBuffer.clear();
	    }
	    else
	    	Log.i(LOG_TAG, "ImageDescription bitmap : " + bitmap);
	}
	
	static int count = 0;
	private void makeBitmapToFile(Bitmap bitmap)
	{
		File path = Environment.getExternalStorageDirectory();
		Log.i(LOG_TAG, "path : " + path);
		File copyFile = new File("/storage/sdcard0/sampleuser/java/" + "webview-" + count + ".jpg");
		
		count++;
		OutputStream out = null;
		
		try {
			copyFile.createNewFile();
			out = new FileOutputStream(copyFile);  
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			
		} catch(Exception e) {  
			e.printStackTrace();  
		} finally {  
			try {
				
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	 
	  
	@Override
	protected void dispatchVisibilityChanged(View changedView, int visibility) {
		super.dispatchVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}
	
	/**
	 * Applies the enable and visible fields. The listeners replace any earlier ones and reapply
	 * enable on every touch and click. onTouch returns false so the event still reaches
	 * onTouchEvent and its focus handling. The visibility branch mirrors show and hide and also
	 * runs on every setEnable call.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setProperty(final TalrifenWebView view)
	{
		view.setOnTouchListener(
				new View.OnTouchListener() {
					
					public boolean onTouch(View v, MotionEvent event) {
						v.setFocusable(enable);
						v.setFocusableInTouchMode(enable);
						v.setHapticFeedbackEnabled(enable);
						v.setLongClickable(enable);
						v.setClickable(enable);
						v.setPressed(enable);
						v.setSelected(enable);
						
						return false;
					}
					
				}
				);
		
		view.setOnClickListener(
		    new View.OnClickListener() {
		        public void onClick(View v)
		        {
		        	v.setFocusable(enable);
					v.setFocusableInTouchMode(enable);
					v.setHapticFeedbackEnabled(enable);
					v.setLongClickable(enable);
					v.setClickable(enable);
					v.setPressed(enable);
					v.setSelected(enable);
				}
			}
		);
		
		if(visible == true)
	    {
			view.setVisibility(View.VISIBLE);
            onVisibilityChanged(view, View.VISIBLE);
	    }
	    else
	    {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		view.setActivated(visible);
	    	}

	    	view.setFocusable(visible);
			view.setVisibility(View.INVISIBLE);
			onVisibilityChanged(view, View.INVISIBLE);
	    }
	}

	/**
	 * These hold the last values passed to setVisible and setEnable. show and hide leave visible
	 * unchanged, so isVisible reports only what setVisible set.
	 */
	private boolean visible = true;
	private boolean enable = true;

	@Override
	public void imeAction(int nMessage, int wParam, long lParam) {
	}
	@Override
	public void clipboardAction(int wParam, long lParam) {
	}

	private native void sendWebviewEvent(int eventType);
	
	
	@Override
	public boolean isFocused() {
		return super.isFocused();
	}
	
	/**
	 * Acts only when the state changes. Losing focus while focused clears it. Gaining focus while
	 * unfocused enables focus in touch mode and notifies the parent through childToParentNotify,
	 * without requesting focus itself. Repeating the current state does nothing.
	 */
	@Override
	public void setFocus(boolean focus, MotionEvent motion){
		
		if(hasFocus()&&focus==false)
		{
			Log.v(LOG_TAG, "TalrifenWebview_Focus Kill - HandleID: " + getHandle());
			setFocusableInTouchMode(false);
			clearFocus();
			
		}
		else if(!hasFocus()&&focus==true)
		{
			Log.v(LOG_TAG, "TalrifenWebview_Focus Set - HandleID: " + getHandle());
			setFocusableInTouchMode(true);
			TalrifenWindow parentWindow = TalrifenWindowManager.getInstance().getWindow(getParentHandle());
			Log.e(LOG_TAG,"parentWindow : "  + parentWindow + " getParentHandle() : " + getParentHandle());
			if (parentWindow!=null)
				parentWindow.childToParentNotify(focus, motion, getHandle());
		}
		
	}

	@Override
	public void childToParentNotify(boolean isChildFocused, MotionEvent motion, long childWindowHandle) {
	}

	@Override
	public void setAccessibilityFocus(boolean haveA11yFocus) {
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

	@Override
	public void setCenterLocation(int mlat, int mlon)
			throws TalrifenWindowException {
		
	}

	@Override
	public int[] getCenterLocation() throws TalrifenWindowException {
		return null;
	}

	@Override
	public void init() {
		
	}

	@Override
	public void release() {

        removeAllViews();

        destroyDrawingCache();

        destroy();
	}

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
	public void setPluginName(String name) {
	}

	@Override
	public void setObjectId(String id) {
	}

	@Override
	public void setHandle(long handle, long parentHandle) {
		this.handle = handle;
		this.parentHandle = parentHandle;
		
		Log.e(LOG_TAG,"setHandle handle : " + handle + " parentHandle : " + parentHandle);
	}

	@Override
	public long getParentHandle() {
		return this.parentHandle;
	}

	@Override
	public boolean isVisible() throws TalrifenPluginException {
		return this.visible;
	}

	/**
	 * show restores only visibility, so after hide then show the view stays inactive and
	 * unfocusable.
	 */
	@SuppressLint("NewApi")
	@Override
	public void hide() throws TalrifenPluginException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setActivated(false);
    	}
    	this.setFocusable(false);
		this.setVisibility(View.INVISIBLE);
		this.onVisibilityChanged(this, View.INVISIBLE);
	}

	@Override
	public void show() throws TalrifenPluginException {
		this.setVisibility(View.VISIBLE);
		this.onVisibilityChanged(this, View.VISIBLE);
	}

	@Override
	public void setVisible(boolean visible) throws TalrifenPluginException {
		this.visible = visible;
        setProperty(this);
	}

	@Override
	public void setEnable(boolean enable) throws TalrifenPluginException {
		this.enable = enable;
		setProperty(this);	
	}

	@Override
	public void updatePosition() throws TalrifenPluginException {
		// Looks up the target rectangle by this view's handle; a null result is treated as an
		// empty rectangle.
		Rect bound = TalrifenElementUtils.getRealBoundRect(this.getHandle());
    	
    	if (bound == null) {
            bound = new Rect();
        }

        // An empty rectangle hides the view, and the zero-size layout below is still applied. A
        // rectangle equal to the current frame returns early. Any other rectangle is applied
        // without calling show.
        if (bound.isEmpty()) {
        	this.hide();
        }
        else {
            Rect current = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
            if (current.equals(bound)) {
                Log.d(LOG_TAG, "rect equal!");
                return;
            }
        }

        // The bound gives the size, and the margins with top-left gravity place the view. For
        // example, bound (10, 20, 110, 70) gives a 100 x 50 view at left 10, top 20.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bound.width(), bound.height());
        params.setMargins(bound.left, bound.top, bound.right, bound.bottom);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        
        // The cast throws ClassCastException if the parent is not a FrameLayout; with no parent,
        // the new layout is dropped.
        FrameLayout layout = (FrameLayout)this.getParent();
        if(layout != null) {
        	layout.updateViewLayout(this, params);
        }
		
	}

	@Override
	public String getProperty(String id) throws TalrifenPluginException {
		return null;
	}

	@Override
	public void setProperty(String id, String val)
			throws TalrifenPluginException {
		
	}

	/**
	 * Matches exact, case-sensitive names: Navigate (val is the URL), GoBack, GoForward and
	 * Refresh. Any other name is only logged, and a null name throws NullPointerException.
	 */
	@Override
	public String callMethod(String methodName, String val)
			throws TalrifenPluginException {
		Log.i(LOG_TAG, "callMethod name : " + methodName + " args : " + val);
		
		if(methodName.equals("Navigate"))
		{
			setloadUrl(val);
		}
		else if(methodName.equals("GoBack"))
		{
			setGoBack();
		}
		else if(methodName.equals("GoForward"))
		{
			setGoForward();
		}
		else if(methodName.equals("Refresh"))
		{
			setRefresh();
		}
		else
		{
			Log.i(LOG_TAG, "methodName : " + methodName);
		}
		
		return null;
	}

	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException {
		
	}

	@Override
	public void endBitmapDrawing() throws TalrifenPluginException {
		
	}
	/**
	 * Captures a fresh snapshot on every call. Because the same imageInfo is returned, a later
	 * call overwrites what an earlier caller holds.
	 */
	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException {
		convertBitmap();
		return imageInfo;
	}
}
