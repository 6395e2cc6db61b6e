/*
 * Hosts a Google map inside a FrameLayout as a plugin view for the native engine, taking command
 * names and JSON argument strings through callMethod and setProperty and passing them on to a
 * TalrifenGoogleMapAPI object held in googleMapAPI. A "load" call first checks location
 * permissions, then optionally checks that GPS is on, then adds a new SupportMapFragment into this
 * layout's own view id and builds the API object around that fragment. Marker, polyline, polygon,
 * removeItem and the property setters act only once that object exists; otherwise they log an
 * error. getAddress and getCoordinates each replace the shared object with one built from the
 * activity and handle alone. The context sits in a static field and is cast to FragmentActivity
 * for fragment and API work, and the handles from setHandle identify this view to the native side
 * and the window manager.
 */
package com.talrifen.view;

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

public class TalrifenGoogleMap extends FrameLayout implements TalrifenWindow, TalrifenPluginView {

    private static String LOG_TAG = new String("TalrifenGoogleMap");
    
    /**
     * Static, so it is shared by every instance; each run of the one-argument constructor
     * overwrites it with that instance's context.
     */
    private static Context mcontext = null;
    /**
     * Native handle for this view, set by setHandle and passed to the API object and to
     * Native.SendWapperEvent as the event target.
     */
    private long handle;
    private long parentHandle;
    private boolean visible = true;
    private boolean enable = true;

    private Bitmap bitmap = null;
    private ByteBuffer imageBuffer = null;
    private ImageDescription imageInfo = new ImageDescription();

    /**
     * Null until load, getAddress or getCoordinates runs; the setters check for null, but the
     * getters further down call it directly and so need one of those calls first.
     */
    private TalrifenGoogleMapAPI googleMapAPI = null;
    
    /**
     * Static counter shared by all instances, used to build fragment tags "map1", "map2" and so
     * on, one per load.
     */
    private static int indexMapFragment = 0;
    /**
     * Static; each instance made by the one-argument constructor takes the current value as its
     * view id and then bumps it, so such instances get consecutive ids that serve as fragment
     * containers.
     */
    private static int CONTENT_VIEW_ID = 10101010;

    public TalrifenGoogleMap(Context context) throws GooglePlayServicesNotAvailableException  {
        super(context);
        mcontext = context;
        // Maps must be initialized before any map object is used; if Play services are unavailable
        // the declared exception ends construction.
        MapsInitializer.initialize(mcontext);
        
        setId(CONTENT_VIEW_ID);
        CONTENT_VIEW_ID++;
        Log.e(LOG_TAG, "TalrifenGoogleMap CONTENT_VIEW_ID : " + CONTENT_VIEW_ID);
        
        // The view starts out unable to take focus in touch mode; setFocus turns this on when the
        // window manager hands it focus.
        setFocusableInTouchMode(false);
        clearFocus();
    }

    /**
     * Inflation constructors leave the static context, the view id and Maps initialization
     * untouched.
     */
    public TalrifenGoogleMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TalrifenGoogleMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing; handles arrive through setHandle instead.
     */
    public void setup(long handle, long parentHandle) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Asks every ancestor not to intercept this gesture, so that drags and pinches reach the
        // map instead of a scrolling parent.
        requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) { 
        // Reports the touch to the window manager first, so focus moves to this view before normal
        // handling.
        TalrifenWindowManager.getInstance().updateFocus(this, event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public long getHandle() {
        return handle;
    }

    @Override
    public void resize(Rect rect) throws TalrifenWindowException {

    }

    private void getAddress(String params)
    {
        // Builds a fresh API object from the activity and handle on each call, replacing any
        // fragment-backed instance that load stored.
        googleMapAPI = new TalrifenGoogleMapAPI((FragmentActivity) mcontext, getHandle());
        if( googleMapAPI != null ) {
            double latitude = 0;
            double longitude = 0;
            int maxResultCount = 0;
            String locale = null;
            
            // Expects keys such as
            // {"nLatitude":37.5,"nLongitude":127.0,"nMaxResultCount":3,"strLocale":"en"}; any
            // missing or mistyped key throws JSONException, which is printed, and no lookup is
            // made.
            try {
                JSONObject jsonObj = new JSONObject(params);
                latitude = jsonObj.getDouble("nLatitude");
                longitude = jsonObj.getDouble("nLongitude");
                maxResultCount = jsonObj.getInt("nMaxResultCount");
                locale = jsonObj.getString("strLocale");
                googleMapAPI.getAddress(latitude, longitude, maxResultCount, locale);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        } else {
            Log.e(LOG_TAG, "googleMapAPI is null");
        }    
    }
    private void getCoordinates(String straddress)
    {
        // Replaces the shared API object as getAddress does; straddress is passed on as a raw
        // string, not as JSON.
        googleMapAPI = new TalrifenGoogleMapAPI((FragmentActivity) mcontext, getHandle());
        if( googleMapAPI != null ) {
            googleMapAPI.getCoordinates(straddress);
        } else {
            Log.e(LOG_TAG, "googleMapAPI is null");
        }    
    }
    private void removeItem(String params)
    {
        if( googleMapAPI != null ) {
            String item = null;
            String itemName = null;
            
            // Needs both "item" and "itemname" keys; if either is missing, nothing is removed.
            try {
                JSONObject jsonObj = new JSONObject(params);
                item = jsonObj.getString("item");
                itemName = jsonObj.getString("itemname");
                googleMapAPI.removeItem(item, itemName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        } else {
            Log.e(LOG_TAG, "googleMapAPI is null");
        }
    }

    private void setPolygon(String params)
    {
        if( googleMapAPI != null ) {
            // JSON parsing is done in the API handler
            googleMapAPI.PolygonHandler(params);
        } else {
            Log.e(LOG_TAG, "googleMapAPI is null");
        }
    }

    private void setPolyline(String params)
    {
        if( googleMapAPI != null ) {
            // JSON parsing is done in the API handler
            googleMapAPI.PolylineHandler(params);
        } else {
            Log.e(LOG_TAG, "googleMapAPI is null");
        }
    }

    private void setMarker(String params)
    {
        if( googleMapAPI != null ) {
            // JSON parsing is done in the API handler
            googleMapAPI.MakerHandler(params);
        } else {
            Log.e(LOG_TAG, "googleMapAPI is null");
        }

    }
    private void setload(String params)
    {
        // A true result means GPS was required but is off and an error event has already gone out,
        // so no map is created.
        boolean bUse = IsOnUseSensorGPS(params);
        
        if(!bUse)
        {
            // Each successful load adds a new fragment and a new API object, and the JSON is then
            // handed to that new object.
            InitMapFragment();
            
            if( googleMapAPI != null ) {
                // JSON parsing is done in the API handler
                googleMapAPI.LoadHandler(params);
            } else {
                Log.e(LOG_TAG, "googleMapAPI is null");
            }
        }
    }
    
    // Returns true (and reports an error event) when the sensor is requested but GPS is off
    private boolean IsOnUseSensorGPS(String params)
    {
        // Stays false if the JSON is malformed or lacks "bUseSensor", so in that case the GPS
        // state is not checked.
        boolean bUseSensor = false;
        try {
            JSONObject jsonObj = new JSONObject(params);
            bUseSensor = jsonObj.getBoolean("bUseSensor");      
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "setLoad bUseSensor : " + bUseSensor);
        
        LocationManager locationmanager = (LocationManager)mcontext.getSystemService(Context.LOCATION_SERVICE);
        
        // The error path is taken only when the sensor is requested and the GPS provider is
        // disabled; network location alone does not count.
        if(locationmanager.isProviderEnabled( LocationManager.GPS_PROVIDER )  == false && bUseSensor == true) 
        { 
            Log.d(LOG_TAG, " GPS Off");
            
            //onerror 보내주기
            JSONObject jsonObject = new JSONObject();                
            try
            {                        
                jsonObject.put("eventid", "onerror");
                jsonObject.put("errorcode", 1503);    // device provider disable
                jsonObject.put("errormsg", "Device provider disable");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            // Sends the error to the native side for this handle as an "on_plugin_event" from
            // "GoogleMap", with a payload like
            // {"eventid":"onerror","errorcode":1503,"errormsg":"..."}.
            Native.SendWapperEvent(handle, "on_plugin_event", "GoogleMap", jsonObject.toString());                
            
            return true;
        }
        
        return false;
    }

    private void InitMapFragment()
    {
        String MAP_FRAGMENT_TAG = null; 
        SupportMapFragment mMapFragment;        
        
        FragmentTransaction fragmentTransaction = ((FragmentActivity) mcontext).getSupportFragmentManager().beginTransaction();
        // The counter is bumped before the tag is built, so the first load uses "map1".
        indexMapFragment++;
        MAP_FRAGMENT_TAG = "map" + Integer.toString(indexMapFragment);
        
        mMapFragment = (SupportMapFragment)((FragmentActivity) mcontext).getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);    
        // A new fragment is made on every call.
        mMapFragment = SupportMapFragment.newInstance();

        // The API object is bound to the fragment before the transaction commits, so it holds the
        // fragment while the map is still being set up.
        googleMapAPI = new TalrifenGoogleMapAPI(mMapFragment, (FragmentActivity) mcontext, getHandle(), this);

        // The container id is this view's own id, so the fragment's map view becomes a child of
        // this FrameLayout.
        fragmentTransaction.add(this.getId(),mMapFragment,MAP_FRAGMENT_TAG);               
        fragmentTransaction.show(mMapFragment);
        
        // Lets the commit go through even after the activity has saved its state; the transaction
        // runs later, and it can be lost if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
        Log.d(LOG_TAG, "fragmentTransaction commit!! MAP_FRAGMENT_TAG : " + MAP_FRAGMENT_TAG);
    }

    @Override
    protected void dispatchVisibilityChanged(View changedView, int visibility) {
        super.dispatchVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void imeAction(int nMessage, int wParam, long lParam) {
    }

    @Override
    public void clipboardAction(int wParam, long lParam) {
    }

    private native void sendWebviewEvent(int eventId);

    @Override
    public boolean isFocused() {
        return super.isFocused();
    }

    /**
     * Acts only on a real change: losing focus while focused makes it unfocusable, and gaining
     * focus while unfocused makes it focusable and tells the parent window; any other case does
     * nothing.
     */
    public void setFocus(boolean focus, MotionEvent motion) {
        if (hasFocus() && focus == false) {
            Log.v(LOG_TAG, "TalrifenGoogleMap_Focus Kill - HandleID: " + getHandle());
            setFocusableInTouchMode(false);
            clearFocus();
        } else if (!hasFocus() && focus) {
            Log.v(LOG_TAG, "TalrifenGoogleMap_Focus Set - HandleID: " + getHandle());
            setFocusableInTouchMode(true);            
            
            // parent focus notify
            TalrifenWindow parentWindow = TalrifenWindowManager.getInstance().getWindow(getParentHandle());
            // The parent is looked up by parentHandle, so it is notified only if setHandle
            // supplied a handle the window manager knows.
            if (parentWindow != null) {
                parentWindow.childToParentNotify(true, motion, getHandle());
            }
        }

    }

    @Override
    public void childToParentNotify(boolean isChildFocused, MotionEvent motion, long childWindowHandle) {
    
    }

    public void setAccessibilityFocus(boolean focus) {

    }

    //====================================================================
    public void setMapViewMode(String params) {
        // Each map setter reads a single "value" key, as in {"value":15} for a zoom level; on a
        // JSON error the API is not called.
        if( googleMapAPI != null ) {
            int viewmode = 0;
            try {
                JSONObject jsonObj = new JSONObject(params);
                viewmode = jsonObj.getInt("value");
                googleMapAPI.SetViewMode(viewmode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(LOG_TAG, "googleMapAPI is null");
        }
    }

    public void setMapZoomLevel(String params) {
        if( googleMapAPI != null ) {
            int zoomlevel = 0;
            try {
                JSONObject jsonObj = new JSONObject(params);
                zoomlevel = jsonObj.getInt("value");
                googleMapAPI.SetZoomLevel(zoomlevel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(LOG_TAG, "googleMapAPI is null");
        }
    }

    public void setMapShowZoom(String params) {
        if( googleMapAPI != null ) {
            boolean showzoom = true;
            try {
                JSONObject jsonObj = new JSONObject(params);
                showzoom = jsonObj.getBoolean("value");
                googleMapAPI.SetShowZoom(showzoom);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(LOG_TAG, "googleMapAPI is null");
        }
    }

    public void setMapShowNavigator(String params) {
        if( googleMapAPI != null ) {
            boolean shownavi = true;
            try {
                JSONObject jsonObj = new JSONObject(params);
                shownavi = jsonObj.getBoolean("value");
                googleMapAPI.SetShowNavigator(shownavi);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(LOG_TAG, "googleMapAPI is null");
        }
    }


    public void setMapShowCompass(String params) {
        if( googleMapAPI != null ) {
            boolean showcompass = true;
            try {
                JSONObject jsonObj = new JSONObject(params);
                showcompass = jsonObj.getBoolean("value");
                googleMapAPI.SetShowCompass(showcompass);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(LOG_TAG, "googleMapAPI is null");
        }
        
    }

    public void setCenterLocation(int mlat, int mlon)   throws TalrifenWindowException {

    }

    /**
     * These getters return whatever the API object reports and need googleMapAPI to be set
     * already.
     */
    public int getMapViewMode()     throws TalrifenWindowException {
        return googleMapAPI.GetViewMode();
    }

    public int getMapZoomLevel()    throws TalrifenWindowException {
        return googleMapAPI.GetZoomLevel();
    }

    public boolean isMapShowZoom()  throws TalrifenWindowException{
        return googleMapAPI.GetShowZoom();
    }

    public boolean isMapShowNavigator() throws TalrifenWindowException {
        return googleMapAPI.GetShowNavigator();
    }

    public boolean isMapShowCompass() throws TalrifenWindowException {
        return googleMapAPI.GetShowCompass();
    }

    public int[] getCenterLocation()   throws TalrifenWindowException {
        return googleMapAPI.GetCenterLocation();
    }


    @Override
    public void init() {
    }

    @Override
    public void release() {
        // Removes all child views, including the one the map fragment placed in this container,
        // and frees the drawing cache.
        removeAllViews();
        destroyDrawingCache();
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
        // Fine and coarse location; the permission manager checks this list before "load" is
        // allowed to run.
        List<String> permissions = new ArrayList<String>();
        permissions.add("android.permission.ACCESS_FINE_LOCATION");
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        return permissions;
    }

    @Override
    public void setPluginName(String pluginName) {
    }

    @Override
    public void setObjectId(String objectId) {
    }

    @Override
    public void setHandle(long handle, long parentHandle) {
        this.handle = handle;  
        this.parentHandle = parentHandle;
    }

    public long getParentHandle() {
        return parentHandle;
    }

    @Override
    public boolean isVisible() throws TalrifenPluginException {
        return visible;
    }

    @Override
    public void hide() throws TalrifenPluginException {
        setVisibility(View.VISIBLE);
        onVisibilityChanged(this, View.VISIBLE);
    }


    @SuppressLint("NewApi")
    @Override
    public void show() throws TalrifenPluginException {
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setActivated(false);
        }
        setFocusable(false);
        
        setVisibility(View.INVISIBLE);
        onVisibilityChanged(this, View.INVISIBLE);
        
    }

    @SuppressLint("NewApi") 
    @Override
    public void setVisible(boolean visible) throws TalrifenPluginException {
        
        // The stored flag is what isVisible returns; hiding also deactivates the view and stops it
        // from taking focus.
        this.visible = visible;
        if(visible)
        {
            setVisibility(View.VISIBLE);
            onVisibilityChanged(this, View.VISIBLE);
        }
        else 
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setActivated(false);
            }
            setFocusable(false);
            
            setVisibility(View.INVISIBLE);
            onVisibilityChanged(this, View.INVISIBLE);
        }
    }

    @Override
    public void updatePosition() throws TalrifenPluginException {
        // A null bound is treated as an empty rectangle; an empty bound hides the view, but the
        // layout update below still runs.
        Rect bound = TalrifenElementUtils.getRealBoundRect(getHandle());
        if (null == bound) {
            bound = new Rect();
        }

        if (bound.isEmpty()) {
            hide();
        }

        // set layout params
        LayoutParams params = new LayoutParams(bound.width(), bound.height());
        int mleft = bound.left;
        int mtop = bound.top;
        int mright = bound.right;
        int mbottom = bound.bottom;
        // Example: a bound of (10,20)-(310,220) gives a 300 by 200 layout with left margin 10 and
        // top margin 20, placing the map at (10,20) in its parent.
        params.setMargins(mleft, mtop, mright, mbottom);
        // Top-left gravity makes the left and top margins act as an offset from the parent's
        // corner; the cast that follows needs the parent to be a FrameLayout.
        params.gravity = (Gravity.TOP | Gravity.LEFT);
        ((FrameLayout) getParent()).updateViewLayout(this, params);
    }

    @Override
    public String getProperty(String name) throws TalrifenPluginException {
        return null;
    }

    @Override
    public void setProperty(String name, String value) throws TalrifenPluginException {
        Log.i(LOG_TAG, "setProperty name : " + name + " value : " + value );
        
        // Names are matched case-sensitively and unknown names are ignored; the value must be the
        // JSON form the setters parse, such as {"value":2}.
        if( name.equals("viewmode") ) {
            setMapViewMode(value);
        } else if( name.equals("zoomlevel") ) {
            setMapZoomLevel(value);
        } else if( name.equals("showzoom") ) {
            setMapShowZoom(value);
        } else if( name.equals("shownavigator") ) {
            setMapShowNavigator(value);
        } else if( name.equals("showcompass") ) {
            setMapShowCompass(value);
        }
        
    }

    @Override
    public String callMethod(String name, String args) throws TalrifenPluginException {
        Log.i(LOG_TAG, "callMethod name : " + name + " args : " + args );

        // Load runs only with location permission; otherwise the name and args go to the
        // permission manager and nothing loads now.
        if ( name.equals("load") ) {
            TalrifenPermissnionManager npm = TalrifenPermissnionManager.getInstance();   
            if ( !npm.checkPluginPermission(this) ) {
                npm.requestPluginViewPermission(this, name, args);   
                return null;
            } 
            setload(args);
        }
        else if ( name.equals("removeItem") ) {
            removeItem(args);
        } else if ( name.equals("getAddress") ) {
            getAddress(args);
        } else if ( name.equals("getCoordinates") ) {
            getCoordinates(args);
        } else if ( name.equals("Marker") ) {
            setMarker(args);
        } else if ( name.equals("Polyline") ) {
            setPolyline(args);
        } else if ( name.equals("Polygon") ) {        
            setPolygon(args);
        }

        return null;    //call method -> javascript return form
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
    public void setEnable(boolean enable) throws TalrifenPluginException {
        // The flag is stored either way, but scroll gestures change only once a map API object
        // exists.
        this.enable = enable;
        if ( googleMapAPI != null ) {
            googleMapAPI.SetScrollGesturesEnabled(enable);
        }
    }
}
