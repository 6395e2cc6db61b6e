/*
 * Hosts a Google map inside a FrameLayout as a plugin view. Commands arrive as a method or
 * property name with a JSON string, and callMethod and setProperty send each one to a private
 * handler. The handler parses the JSON and passes the values to the TalrifenGoogleMapAPI held in
 * googleMapAPI. A "load" call checks permissions and GPS, then attaches a new SupportMapFragment
 * inside this view and binds a new API to it, so the marker, shape and property calls need a prior
 * load. Handles come from setHandle and go to the API and to native events, while visibility,
 * focus and position follow calls from the window and plugin managers.
 */
package com.talrifen.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissnionManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenGoogleMap extends FrameLayout implements TalrifenWindow, TalrifenPluginView
{
	private static String LOG_TAG = new String("TalrifenGoogleMap");
	private Context mcontext = null; 
	private SupportMapFragment mapFragment = null;
	private long   		handle;
	private long   		parentHandle;
	/**
	 * Only setVisible writes this flag, and isVisible returns it, so show and hide change what is
	 * on screen without changing it.
	 */
	private boolean		visible = true;
	private boolean		enable = true;

	private Bitmap bitmap = null;
	private ByteBuffer imageBuffer = null;
	private ImageDescription	imageInfo = new ImageDescription();
	private TalrifenGoogleMapAPI googleMapAPI = null;
	private static int indexMapFragment = 0;
	/**
	 * Static and bumped once per view built with the Context-only constructor, so each such view
	 * gets its own id. InitMapFragment uses that id as the fragment container, which places the
	 * map inside this view.
	 */
	private static int CONTENT_VIEW_ID = 10101010;
	
	public TalrifenGoogleMap(Context context) throws GooglePlayServicesNotAvailableException
	{
		super(context);
		
		// Each instance keeps its own context. It must be a FragmentActivity, because
		// getAddress, getCoordinates and
		// InitMapFragment cast it to one.
		mcontext = context;
		// Prepares the Maps library with this context before any map fragment is created.
		MapsInitializer.initialize(mcontext);
		
		// The increment happens after the value is read: the first view gets id 10101010, and the
		// log on the next line prints 10101011.
		setId(CONTENT_VIEW_ID++);
		Log.e(LOG_TAG, "TalrifenGoogleMap CONTENT_VIEW_ID : "+CONTENT_VIEW_ID);
		// The view starts out unfocusable in touch mode and unfocused; setFocus turns touch-mode
		// focus on when the window manager grants focus.
		setFocusableInTouchMode(false);
		clearFocus();
	}
	
	/**
	 * This constructor and the next leave mcontext null and the view id unset; only the
	 * Context-only constructor prepares both.
	 */
	public TalrifenGoogleMap(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TalrifenGoogleMap(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
	@Override
	public void init()
	{
		
	}
	
	@Override
	public void setup(long handle, long parent)
	{
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Asks every ancestor not to intercept this gesture, so drags and pinches reach the map
		// fragment rather than a scrolling parent.
		requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	    
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Lets the window manager update focus from this touch before default handling runs.
		TalrifenWindowManager.getInstance().updateFocus(this, event);
		
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public long getHandle()
	{
		// Zero until setHandle is called; the value is passed to every API instance and to native
		// events.
		return handle;
	}
	
	@Override
	public void resize(Rect rect) throws TalrifenWindowException
	{
	}
	
	// GoogleMap Function Event
		private void getAddress(String args){
			
			// Creates an instance without a map fragment only when none exists yet, so a loaded
			// map keeps receiving setters and handlers.
			if(googleMapAPI == null){
				googleMapAPI = new TalrifenGoogleMapAPI((FragmentActivity) mcontext, getHandle());
			}
			
			if(googleMapAPI != null){
				
				double nltitude 	= 0;		// getAddress latitude
				double nlongitude 	= 0;		// getAddress longitude
				int nMaxResultCount	= 0;		// default
				String strLocale 	= null; 	// default
				try {
					// getDouble, getInt and getString throw JSONException when a key is missing or
					// has the wrong type. In that case no request is sent and only the stack trace
					// is printed. A valid example is
					// {"nLatitude":37.5,"nLongitude":127.0,"nMaxResultCount":5,"strLocale":"en"}.
					JSONObject jsonObj = new JSONObject(args);
					
					nltitude 		= jsonObj.getDouble("nLatitude");
					nlongitude 		= jsonObj.getDouble("nLongitude");
					nMaxResultCount = jsonObj.getInt("nMaxResultCount");
					strLocale 		= jsonObj.getString("strLocale");
					
					googleMapAPI.getAddress(nltitude, nlongitude, nMaxResultCount, strLocale);
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Log.e(LOG_TAG, "googleMapAPI is null");
			}
		}
		
		
		/**
		 * The argument is passed through as the address text itself, not parsed as JSON.
		 */
		private void getCoordinates(String straddress){

			if(googleMapAPI == null){
				googleMapAPI = new TalrifenGoogleMapAPI((FragmentActivity) mcontext, getHandle());
			}
			
			if(googleMapAPI != null){
				googleMapAPI.getCoordinates(straddress);
			}else{
				Log.e(LOG_TAG, "googleMapAPI is null");
			}
		}
		
		/**
		 * Expects the keys "item" and "itemname". This handler does not create an API, so before a
		 * load it only logs.
		 */
		private void removeItem(String args){
			
			if(googleMapAPI != null){
				String item = null;
				String itemname = null;
				
				try {
					JSONObject jsonObj = new JSONObject(args);
					
					item 		= jsonObj.getString("item");
					itemname 	= jsonObj.getString("itemname");
					
					googleMapAPI.removeItem(item, itemname);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Log.e(LOG_TAG, "googleMapAPI is null");
			}
		}
		
		/**
		 * This handler and the next two send the raw JSON string unchanged to the API. None of
		 * them creates an API, so they work only after load, getAddress or getCoordinates.
		 */
		private void setPolygon(String args){
			if(googleMapAPI != null){
				googleMapAPI.PolygonHandler(args);
			}else{
				Log.e(LOG_TAG, "googleMapAPI is null");
			}
		}
		
		private void setPolyline(String args){
			
			if(googleMapAPI != null){
				googleMapAPI.PolylineHandler(args);
			}else{
				Log.e(LOG_TAG, "googleMapAPI is null");
			}
		}
		
		private void setMarker(String args){
			
			if(googleMapAPI != null){
				googleMapAPI.MakerHandler(args);
			}else{
				Log.e(LOG_TAG, "googleMapAPI is null");
			}
		}
		
		/**
		 * The order matters: the GPS check comes first, then a fresh fragment and API, then
		 * LoadHandler, so the load arguments reach the API bound to the new fragment.
		 */
		private void setload(String args){
			
			boolean result = IsOnUseSensorGPS(args);
			if(!result){
				InitMapFragment();
				
				if(googleMapAPI != null){
					googleMapAPI.LoadHandler(args);
				}else{
					Log.e(LOG_TAG, "googleMapAPI is null");
				}
			}
			
		}
		
		// Reports an error event and returns true when the sensor is requested but GPS is off
		private boolean IsOnUseSensorGPS(String args){
			boolean bUseSensor 	= false;
			try {
				JSONObject jsonObj = new JSONObject(args);
				
				// If the JSON fails to parse or has no "bUseSensor", the value stays false and the
				// GPS check below lets the load go ahead.
				bUseSensor 		= jsonObj.getBoolean("bUseSensor");
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Log.i(LOG_TAG, "setLoad bUseSensor : " + bUseSensor);
			
			LocationManager locationmanager = (LocationManager) mcontext.getSystemService(Context.LOCATION_SERVICE);
			// The error is sent only when both conditions hold. With GPS off and bUseSensor false
			// the method returns false and the map still loads.
			if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER) && bUseSensor == true)
			{
				Log.d(LOG_TAG," GPS Off");
				
				JSONObject jobj = new JSONObject();
				
				try {
					jobj.put("eventid", "onerror");
					jobj.put("errorcode",1503);
					jobj.put("errormsg","Device provider disable");
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The error goes to native code as a "GoogleMap" plugin event for this view's
				// handle, carrying eventid "onerror", errorcode 1503 and a message.
				Native.SendWapperEvent(handle,"on_plugin_event","GoogleMap",jobj.toString());
			
				return true;
			}
			
			return false;
			
		}


		private void InitMapFragment(){
			
			String MAP_FRAGMENT_TAG = null;
			
			FragmentTransaction fragmentTransaction = ((FragmentActivity) mcontext).getSupportFragmentManager().beginTransaction();
			
			// The counter is static and shared by all instances, so every tag is unique. For
			// example, the first load creates "map1" and the second creates "map2". Each load adds
			// a new fragment and removes the one this view added before.
			indexMapFragment ++;
			MAP_FRAGMENT_TAG = new String("map"+Integer.toString(indexMapFragment));
			SupportMapFragment mMapFragment = (SupportMapFragment) ((FragmentActivity) mcontext).getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);

			mMapFragment = SupportMapFragment.newInstance();
			
			// Replaces any API built earlier, including one made by getAddress or getCoordinates
			// without a fragment. Later setters and getters act on this instance.
			googleMapAPI = new TalrifenGoogleMapAPI(mMapFragment, (FragmentActivity) mcontext, getHandle(), this);
			
			// The previous fragment is removed in the same transaction that adds the new one, so
			// this view keeps a single map fragment attached.
			if(mapFragment != null){
				fragmentTransaction.remove(mapFragment);
			}
			mapFragment = mMapFragment;
			// getId() is this view's own id from the constructor, so the fragment's view becomes a
			// child of this FrameLayout.
			fragmentTransaction.add(getId(), mMapFragment, MAP_FRAGMENT_TAG);
	        fragmentTransaction.show(mMapFragment);
	        // commitAllowingStateLoss lets the commit run even after the activity has saved its
	        // state. In that case the change may not survive a state restore.
	        fragmentTransaction.commitAllowingStateLoss();
	        
	        Log.d(LOG_TAG, "fragmentTransaction commit!! MAP_FRAGMENT_TAG : "+MAP_FRAGMENT_TAG);
	}


	@Override
	protected void dispatchVisibilityChanged(View changedView, int visibility)
	{
		super.dispatchVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	public void imeAction(int nMessage, int wParam, long lParam)
	{
	}

	@Override
	public void clipboardAction(int wParam, long lParam)
	{
	}

	private native void sendWebviewEvent(int eventType);
	
	@Override
	public boolean isFocused()
	{
		return super.isFocused();
	}
	
	@Override
	public void setFocus(boolean focus, MotionEvent motion)
	{
		// Only two transitions act: losing focus while focused, and gaining focus while unfocused.
		// Any other combination does nothing.
		if(this.hasFocus() && focus == false)
    	{     		
    		Log.v(LOG_TAG, "TalrifenGoogleMap_Focus Kill - HandleID: "+this.getHandle());
    		this.setFocusableInTouchMode(false);
    		clearFocus();
    	}else if(this.hasFocus() == false && focus == true){
    		
    		Log.v(LOG_TAG, "TalrifenGoogleMap_Focus Set - HandleID: "+this.getHandle());
    		this.setFocusableInTouchMode(true);
    		// On gaining focus, the parent window is found by parent handle and told which child
    		// took focus. If no window is registered under that handle, nothing is sent.
    		TalrifenWindow parent = TalrifenWindowManager.getInstance().getWindow(this.getParentHandle());
            if(parent != null){
            	parent.childToParentNotify(true, motion, this.getHandle());
            }
    	}
	}

	@Override
	public void childToParentNotify(boolean result, MotionEvent motion, long handle)
	{
	}
	
	@Override
	public void setAccessibilityFocus(boolean bfocus){
		
	}
	
	// MapView Property	
	public void setMapViewMode(String args){
			
		if(googleMapAPI != null){
			
			int viewmode = 0;
			
			try {
				JSONObject jsonObj = new JSONObject(args);
				
				viewmode 		= jsonObj.getInt("value");
				googleMapAPI.SetViewMode(viewmode);
			}catch (JSONException e){
				e.printStackTrace();
			}  
			
		}else{
			Log.e(LOG_TAG, "googleMapAPI is null");
		}
	}
	
	public void setMapZoomLevel(String args){
		
		if(googleMapAPI != null){
			
			int zoomlevel = 0;
			
			try{
				JSONObject jsonObj = new JSONObject(args);
				
				zoomlevel = jsonObj.getInt("value");
				googleMapAPI.SetZoomLevel(zoomlevel);
			}catch (JSONException e){
				e.printStackTrace();
			}
		}else{
			Log.e(LOG_TAG, "googleMapAPI is null");
		}
	}
	
	public void setMapShowZoom(String args){
		
		if(googleMapAPI != null){
			
			boolean showzoom = true;
			
			try{
				JSONObject jsonObj = new JSONObject(args);
				
				showzoom = jsonObj.getBoolean("value");
				googleMapAPI.SetShowZoom(showzoom);
			}catch (JSONException e){
				e.printStackTrace();
			}
		}else{
			Log.e(LOG_TAG, "googleMapAPI is null");
		}
	}
	
	public void setMapShowNavigator(String args){
		
		if(googleMapAPI != null){
			
			boolean shownavi = true;
			
			try{
				JSONObject jsonObj = new JSONObject(args);
				
				shownavi = jsonObj.getBoolean("value");
				googleMapAPI.SetShowNavigator(shownavi);
			}catch (JSONException e){
				e.printStackTrace();
			}
		}else{
			Log.e(LOG_TAG, "googleMapAPI is null");
		}
	}
	
	public void setMapShowCompass(String args){
		
		if(googleMapAPI != null){
			
			boolean showcompass = true;
			
			try{
				JSONObject jsonObj = new JSONObject(args);
				
				showcompass = jsonObj.getBoolean("value");
				googleMapAPI.SetShowCompass(showcompass);
			}catch (JSONException e){
				e.printStackTrace();
			}
		}else{
			Log.e(LOG_TAG, "googleMapAPI is null");
		}
	}
	
    @Override
	public void setCenterLocation(int x, int y) throws TalrifenWindowException
	{
	}
	
	/**
	 * This getter and the five below read live values from the current API instance.
	 */
	@Override
	public int getMapViewMode() throws TalrifenWindowException{
		
		return googleMapAPI.GetViewMode();
	}
	
	@Override
	public int getMapZoomLevel() throws TalrifenWindowException{
		return googleMapAPI.GetZoomLevel();
	}
	@Override
	public boolean isMapShowZoom() throws TalrifenWindowException{
		return googleMapAPI.GetShowZoom();
	}
	@Override
	public boolean isMapShowNavigator() throws TalrifenWindowException{
		return googleMapAPI.GetShowNavigator();
	}
	@Override
	public boolean isMapShowCompass() throws TalrifenWindowException{
		return googleMapAPI.GetShowCompass();
	}
	@Override
	public int[] getCenterLocation() throws TalrifenWindowException
	{
		return googleMapAPI.GetCenterLocation();
	}

    @Override
	public void release()
	{
		// The fragment is detached with its own transaction. Clearing the field means a later load
		// or release won't try to remove it again.
		if(mapFragment != null){
			((FragmentActivity) mcontext).getSupportFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
			mapFragment = null;
		}
		this.removeAllViews();
		this.destroyDrawingCache();
	}
    
    
    @Override
	public String getPluginName()
	{
		return null;
	}

	@Override
	public String getObjectId()
	{
		return null;
	}

	@Override
	public boolean isView()
	{
		return true;
	}

	@Override
	public List<String> requiredPermissions()
	{
        // The permission manager checks these in callMethod before a "load" is allowed to run.
        ArrayList<String> list = new ArrayList<>();
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        return list;
	}

	@Override
	public void setPluginName(String pluginName)
	{
		
	}

	@Override
	public void setObjectId(String objectId)
	{
		
	}

	@Override
	public void setHandle(long handle, long parentHandle)
	{
		this.handle = handle;
		this.parentHandle = parentHandle;
	}

	@Override
	public long getParentHandle()
	{
		return parentHandle;
	}

	@Override
	public boolean isVisible() throws TalrifenPluginException
	{		
		return visible;
	}

	@Override
	public void show() throws TalrifenPluginException
	{	
		setVisibility(FrameLayout.VISIBLE);
		onVisibilityChanged(this, FrameLayout.VISIBLE);
	}

	@SuppressLint("NewApi")
	@Override
	public void hide() throws TalrifenPluginException
	{
	    // setActivated exists only from API level 11, so older devices skip it.
	    if(android.os.Build.VERSION.SDK_INT >= 11)
	    {
	        setActivated(false); 
	    }

	    // A hidden view stops being focusable, and show does not make it focusable again.
	    setFocusable(false);
	    setVisibility(FrameLayout.INVISIBLE);
	    onVisibilityChanged(this, FrameLayout.INVISIBLE);
	}

	@SuppressLint("NewApi")
	@Override
	public void setVisible(boolean visible) throws TalrifenPluginException
	{
		this.visible = visible;
		
		if(visible){
			setVisibility(FrameLayout.VISIBLE);
			onVisibilityChanged(this, FrameLayout.VISIBLE);
		}else{
			if(android.os.Build.VERSION.SDK_INT >= 11)
		    {
		        setActivated(false); 
		    }

		    setFocusable(false);
		    setVisibility(FrameLayout.INVISIBLE);
		    onVisibilityChanged(this, FrameLayout.INVISIBLE);
		}
	}

	@Override
	public void updatePosition() throws TalrifenPluginException
	{
		// The bounds come from the native element for this handle. A null result is treated as an
		// empty rectangle.
		Rect rect = TalrifenElementUtils.getRealBoundRect(this.getHandle());
		
		if(rect == null){
			rect = new Rect();
		}
		
		// An empty rectangle hides the view, but the zero-size layout below is still applied. A
		// later non-empty rectangle does not show the view again here.
		if(rect.isEmpty()){
			hide();
		}

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.width(),rect.height());
		// The rectangle's right and bottom edges are used as right and bottom margins. For rect
		// (10,20,110,220) the size is 100x200, with margins left 10, top 20, right 110 and bottom
		// 220.
		lp.setMargins(rect.left, rect.top, rect.right, rect.bottom);
		// Top-left gravity makes the left and top margins act as offsets from the parent's
		// top-left corner.
		lp.gravity= Gravity.LEFT |Gravity.TOP;
		((FrameLayout) getParent()).updateViewLayout(this, lp);
	}

	@Override
	public String getProperty(String name) throws TalrifenPluginException
	{

		return null;
	}

	@Override
	public void setProperty(String name, String value) throws TalrifenPluginException
	{
		Log.i(LOG_TAG, "setProperty name : "+name+" value : "+value);
		
		// Names must match exactly and unknown names are ignored. Each value is JSON with a
		// "value" key, for example setProperty("zoomlevel", "{\"value\":15}").
		if(name.equals("viewmode")){
			
			setMapViewMode(value);
		
		}else if(name.equals("zoomlevel")){
			
			setMapZoomLevel(value);
			
		}else if(name.equals("showzoom")){
			
			setMapShowZoom(value);
			
		}else if(name.equals("shownavigator")){
			
			setMapShowNavigator(value);
			
		}else if(name.equals("showcompass")){
			
			setMapShowCompass(value);
			
		}
	}

	@Override
	public String callMethod(String name, String args) throws TalrifenPluginException
	{
    	Log.i(LOG_TAG, "callMethod name : "+name+" args : "+args);
		
		// Unknown method names are ignored, and every path returns null.
		if(name.equals("load")){

			TalrifenPermissnionManager npm = TalrifenPermissnionManager.getInstance();
			// When permissions are missing, the method name and arguments go to the permission
			// manager with the request, and this call returns without loading.
			if(!npm.checkPluginPermission(this))
			{
				npm.requestPluginViewPermission(this, name, args);
				return null;
			}
			
			setload(args);
			
		}else if(name.equals("removeItem")){
			
			removeItem(args);
			
		}else if(name.equals("getAddress")){
			
			getAddress(args);
			
		}else if(name.equals("getCoordinates")){
			
			getCoordinates(args);
			
		}else if(name.equals("Marker")){
			
			setMarker(args);
			
		}else if(name.equals("Polyline")){
			
			setPolyline(args);
			
		}else if(name.equals("Polygon")){
			
			setPolygon(args);
			
		}
		
		return null;
	}

	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException
	{
	}

	@Override
	public void endBitmapDrawing() throws TalrifenPluginException
	{
		
	}

	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException
	{
		return null;
	}

	@Override
	public void setEnable(boolean enable) throws TalrifenPluginException
	{
		this.enable = enable;
		// Before any API exists, only the flag is stored. Nothing here applies it to an API
		// created later.
		if(googleMapAPI != null) {
			googleMapAPI.SetScrollGesturesEnabled(enable);
		}
	}    
}
