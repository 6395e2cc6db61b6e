/*
 * Bridges a native plugin host to a Google Maps fragment, taking JSON requests for loading the map
 * and adding markers, polygons and polylines, and sending JSON events back through
 * Native.SendWapperEvent with the stored handle. Requests pass through MapPostDelayed, which posts
 * them after 500 ms to the field handler, whose handleMessage parses the JSON and calls the
 * private builders. Loading takes a fixed or sensed position, then getMapAsync leads to
 * onMapReady, which connects the GoogleApiClient; its onConnected moves the camera and registers
 * this object as the map's listener, so map, marker and camera events become events for the host.
 * Geocoding makes blocking HTTP requests to the Google geocode service and reports results or
 * error events. Position, zoom and the created shapes are held in fields shared by all these
 * callbacks.
 */
package com.talrifen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.talrifen.Native;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.plugin.TalrifenPluginException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the map's callback target and the Play Services connection listener, so the same
 * instance receives map readiness, connection results and user gestures and turns them into host
 * events.
 */
public class TalrifenGoogleMapAPI implements GoogleApiClient.ConnectionCallbacks,
                    				GoogleApiClient.OnConnectionFailedListener,
                    				Cloneable,
                    				OnMapReadyCallback,
                    				GoogleMap.OnMarkerDragListener,
                    				GoogleMap.OnMapLongClickListener,
                    				GoogleMap.OnMapLoadedCallback,
                    				GoogleMap.OnMapClickListener,
                    				GoogleMap.OnMarkerClickListener,
                    				GoogleMap.OnCameraChangeListener
{
	/**
	 * Supplies info window content for markers; it is installed on the map by addMaker, so marker
	 * snippets only show through it once at least one marker has been added.
	 */
	public class TalrifenInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{
		private Context context;
		private TalrifenGoogleMapAPI mapApi;
		private TextView view;
		
		public TalrifenInfoWindowAdapter(Context context, TalrifenGoogleMapAPI mapApi)
		{
			this.context = context;
			this.mapApi = mapApi;
			this.view = null;
		}
		
		/**
		 * Returning null keeps the default info window frame and lets the map call getInfoContents
		 * for the inner content.
		 */
		public View getInfoWindow(Marker marker)
		{
			return null;
		}
		
		/**
		 * One TextView is created lazily and reused for every marker, its text replaced each time;
		 * a marker without a snippet shows an empty string instead of null.
		 */
		@Override
		public View getInfoContents(Marker marker)
		{
			if(view == null)
				view = new TextView(context);
			
			view.setTextColor(Color.BLACK);
			view.setText(marker.getSnippet() != null ? marker.getSnippet() : "");
			
			return view;
		}
	}

	private static String LOG_TAG = new String("TalrifenGoogleMapAPI");
	/**
	 * Static, so every instance uses the context of the most recently constructed one, including
	 * for location services and locale lookup.
	 */
	private static Context mcontext = null;
	/**
	 * Opaque native handle passed back with every event so the host can route it to the right
	 * plugin object.
	 */
	private long handle;

	private SupportMapFragment mMapFragment;
	private GoogleMap googleMap;
	private TalrifenInfoWindowAdapter infoWindowAdapter;
	private TalrifenGoogleMap view;
	private GoogleApiClient mLocationClient;
    private Location mLocation;
    private CameraPosition mCameraPosition;
    /**
     * A single MarkerOptions is reused for every marker, so each addMaker call overwrites its
     * position and draggable flag before adding.
     */
    private MarkerOptions markeroption;
    private PolygonOptions polygonoption;
    private PolylineOptions polylineoption;
    private Marker marker;
    private Polygon polygon;
    private Polyline polyline;

	int mViewMode = 0;
	/**
	 * Last known center, written by load parameters, location fixes and GetCenterLocation;
	 * onConnected and onMapLoaded read it to place the camera and report the load position.
	 */
	double mLatitude = 0.0;
	double mlongitude = 0.0;
	int mConstViewMode = 0;
	/**
	 * Zoom requested at load time, held until onMapReady copies it into mCurrZoomLevel through
	 * SetZoomLevel.
	 */
	float mZoomlevel = 0.0f;

	// 구글맵으로부터 받아오는 데이터
	float mMaxZoomLevel;
	float mMinZoomLevel;
	float mCurrZoomLevel;
	boolean mShowMode = false;
	boolean mShowZoom = false;
	boolean mShowNavigator = false;
	boolean mShowMapScale = false;
	boolean mShowBuildings = false;
	boolean mShowIndoor = false;
	boolean mShowTraffic = false;
	boolean mShowRotateGestures = false;
	boolean mShowCompass = false;

	private Handler mHandler;
	private LatLng coodinates;

	public LatLng getCoodinates() {
		return coodinates;
	}

	public void setCoodinates(LatLng coodinates) {
		this.coodinates = coodinates;
	}

	/**
	 * Each created shape is stored as its own one-entry map from item name to shape, so duplicate
	 * names produce separate entries and removeItem finds the earliest one first.
	 */
	List<HashMap<String, Marker>> MarkerItemList = new ArrayList<HashMap<String, Marker>>();
	HashMap<String, Marker> MarkerItem;

	List<HashMap<String, Polygon>> PolygonItemList = new ArrayList<HashMap<String, Polygon>>();
	HashMap<String, Polygon> PolygonItem;

	List<HashMap<String, Polyline>> PolylineItemList = new ArrayList<HashMap<String, Polyline>>();
	HashMap<String, Polyline> PolylineItem;

	// eventType define
	private static final int ONLOAD_EVENT_TYPE = 0;
	private static final int ONERROR_DISABLE_EVENT_TYPE = 1;
	private static final int ONRECVSUCCESS_EVENT_TYPE = 2;
	private static final int ONCENTERCHANGE_EVENT_TYPE = 3;
	private static final int ONCLICIK_EVENT_TYPE = 4;
	private static final int ONDRAG_EVENT_TYPE = 5;
	private static final int ONERROR_IRREGULAR_EVENT_TYPE = 6;

	// eventID define
	private static final String ONERROR_EVENTID_TYPE = "onerror";
	private static final String ONLOAD_EVENTID_TYPE = "onload";
	private static final String ONRECV_EVENT_TYPE_EVENTID_TYPE = "onrecvsuccess";
	private static final String ONCENTERCHANGE_EVENTID_TYPE = "oncenterchanged";
	private static final String ONCLICIK_EVENTID_TYPE = "onclick";
	private static final String ONMAPDRAGSTART_EVENTID_TYPE = "onmapdragstart";
	private static final String ONMAPDRAG_EVENTID_TYPE = "onmapdrag";
	private static final String ONMAPDRAGEND_EVENTID_TYPE = "onmapdragend";

	// handler mode define
	private static final int LOAD_MODE = 0;
	/**
	 * Mode values double as Message.what codes, so MapPostDelayed and the handler must agree on
	 * these numbers.
	 */
	private static final int ADDMARKER_MODE = 1;
	private static final int ADDPOLYGON_MODE = 2;
	private static final int ADDPOLYLINE_MODE = 3;
	private static final int REMOVEITEM_MODE = 4;

	 /**
	 * GoogleMap API  생성자
	 * @param mMapFragment 구글맵 fragment
	 * @param mcontext GoogleMap view 컨텍스트
	 * @param handle 반환 값 이벤트를 전달하기 위한 핸들
	 * @param view GoogleMap view
	 */
	public TalrifenGoogleMapAPI(SupportMapFragment mMapFragment,FragmentActivity mcontext, long handle, TalrifenGoogleMap view)
	{
		// Builds the location client here but does not connect it; onMapReady connects it once the
		// map is available, and onConnected relies on googleMap being set by then.
		TalrifenGoogleMapAPI.mcontext = mcontext;
		this.handle = handle;
		this.mMapFragment = mMapFragment;
		mLocationClient =  new GoogleApiClient.Builder(mcontext)
		    .addApi(LocationServices.API)
		    .addConnectionCallbacks(this)
		    .addOnConnectionFailedListener(this)
		    .build();

		markeroption = new MarkerOptions();
	    polygonoption = new PolygonOptions();
	    polylineoption = new PolylineOptions();
	    infoWindowAdapter = new TalrifenInfoWindowAdapter(mcontext, this);
	    this.view = view;
	    // The view stays hidden until onMapReady finds Play Services available and makes it
	    // visible.
	    view.setVisibility(View.INVISIBLE);
	}

	/**
	 * This instance has no map fragment, location client or view, so the load path through
	 * connectGoogleServer and onMapReady needs the other constructor.
	 */
	public TalrifenGoogleMapAPI(FragmentActivity mcontext, long handle)
	{
		TalrifenGoogleMapAPI.mcontext = mcontext;
		this.handle = handle;
		infoWindowAdapter = new TalrifenInfoWindowAdapter(mcontext, this);
	}

	/**
	 * run() is called directly by the request methods rather than through start(), so the delayed
	 * post is made on the caller's thread and new Handler() there needs that thread to have a
	 * Looper.
	 */
	public class MapPostDelayed extends Thread
	{
		private int mode;
		private String value;

		public MapPostDelayed(int mode, String value)
		{
			this.mode = mode;
			this.value = value;
		}

		@Override
		public void run()
		{
			// After 500 ms the request is forwarded to handler with what set to the mode and obj
			// set to the JSON text; REMOVEITEM_MODE and any other mode post nothing.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run()
				{
					Message msg = handler.obtainMessage();
					switch(mode)
					{
					case LOAD_MODE: // 0
						msg.what = 0;
						msg.obj = value;
						handler.sendMessage(msg);
						break;
					case ADDMARKER_MODE: // 1
						msg.what = 1;
						msg.obj = value;
						handler.sendMessage(msg);
						break;
					case ADDPOLYGON_MODE: // 2
						msg.what = 2;
						msg.obj = value;
						handler.sendMessage(msg);
						break;
					case ADDPOLYLINE_MODE: // 3
						msg.what = 3;
						msg.obj = value;
						handler.sendMessage(msg);
						break;
					}
				}
			}, 500);

			super.run();
		}
	}
	/**
	 * Created with the instance, so messages run on the Looper of the constructing thread; the
	 * same handler also receives remote marker icons posted by addMaker.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Each case parses its JSON text and calls the matching builder; a JSONException keeps
			// whatever fields had been read before the failing key.
			switch(msg.what)
			{
			case LOAD_MODE:
				String params = (String)msg.obj;
				double lat = 0.0;
				double lon = 0.0;
				float zoomlevel = 0.0f;
				int constViewMode = 0;
				boolean useSensor = false;
				boolean showzoom = false;
				boolean shownavigator = false;

				try
				{
					// If parsing fails early, useSensor stays false and the map loads at 0.0, 0.0;
					// if it fails after bUseSensor, that parsed flag still chooses the branch.
					JSONObject  jsonObj = new JSONObject(params);
					lat = jsonObj.getDouble("nLatitude");
					lon = jsonObj.getDouble("nLongitude");
					constViewMode = jsonObj.getInt("constViewMode");
					// getInt truncates fractional zoom, so a JSON value of 12.7 becomes zoom 12.
					zoomlevel = jsonObj.getInt("nZoomLevel");
					useSensor = jsonObj.getBoolean("bUseSensor");
					showzoom = jsonObj.getBoolean("showzoom");
					shownavigator = jsonObj.getBoolean("shownavigator");

					// Called before the map exists, this only records mShowZoom; onMapReady
					// applies the stored value afterwards.
					SetShowZoom(showzoom);
					SetShowNavigator(shownavigator);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}

				// With the sensor the center comes from the first location fix; otherwise the
				// given coordinates are stored before the map is requested.
				if(useSensor)
				{
					setLoadfromCurrentlocation(constViewMode, zoomlevel);
				}
				else
				{
					mLatitude = lat;
					mlongitude = lon;
					connectGoogleServer(constViewMode, zoomlevel);
				}
				break;
			case ADDMARKER_MODE :
				Log.d(LOG_TAG, "ADDMARKER_MODE ");
				String item = null;
			    double latitude = 0.0;
			    double longitude = 0.0;
			    String text = null;
			    boolean visible = true;
			    String image = null;
			    boolean draggable = false;
				params = (String)msg.obj;
				try
				{
					JSONObject jsonObj = new JSONObject(params);

					item = jsonObj.getString("itemName");
					latitude = jsonObj.getDouble("nLatitude");
					longitude = jsonObj.getDouble("nLongitude");
					text = jsonObj.getString("text");
					visible = jsonObj.getBoolean("visible");
					image = jsonObj.getString("image");
					draggable = jsonObj.getBoolean("draggable");
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					break;
				}
				// Reached only when every key parsed, since the catch breaks out before adding.
				addMaker(item, latitude, longitude, text, visible, image, draggable);
				break;
			case ADDPOLYGON_MODE:
				Log.d(LOG_TAG, "ADDPOLYGON_MODE ");
	    		String itemName = null;
				JSONArray nlatitude = null;
				JSONArray nlongitude = null;
				boolean polygon_visible = true;

				String strokepen_color = null;
				int strokepen_width = 0;
				String fillbrush_color = null;
				ArrayList<LatLng> points = new ArrayList<LatLng>();

				int _strokepen_color = 0;
				int _fillbrush_color = 0;
				params = (String)msg.obj;

				try
				{
					JSONObject jsonObj = new JSONObject(params);

					itemName = jsonObj.getString("itemName");
					nlatitude = jsonObj.getJSONArray("nLatitude");
					nlongitude = jsonObj.getJSONArray("nLongitude");
					// Latitude and longitude arrays are paired by index; a longitude array shorter
					// than the latitude array makes getDouble throw, which skips the polygon.
					for(int i=0 ; i < nlatitude.length(); i++ )
					{
						double _latitude =  nlatitude.getDouble(i);
						double _longitude =  nlongitude.getDouble(i);
						LatLng latlng = new LatLng(_latitude,_longitude);
						points.add(latlng);
					}
					polygon_visible = jsonObj.getBoolean("visible");
					strokepen_color = jsonObj.getString("strokepen_color");
					strokepen_width = jsonObj.getInt("strokepen_width");
					fillbrush_color = jsonObj.getString("fillbrush_color");
					// parseColor takes strings such as "#RRGGBB" or "#AARRGGBB", so "#80FF0000"
					// gives half-transparent red.
					_strokepen_color = Color.parseColor(strokepen_color);
					_fillbrush_color = Color.parseColor(fillbrush_color);
					addPolygon(itemName, points, polygon_visible, _strokepen_color, strokepen_width, _fillbrush_color);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				points.clear();

				break;
			case ADDPOLYLINE_MODE:
				Log.d(LOG_TAG, "ADDPOLYLINE_MODE ");
	    		String _itemName = null;
				JSONArray _nlatitude = null;
				JSONArray _nlongitude = null;
				boolean polyline_visible = true;
				String polyline_strokepen_color = null;
				int _strokepen_width = 0;

				ArrayList<LatLng> _points = new ArrayList<LatLng>();
				int _s_strokepen_color = 0;
				params = (String)msg.obj;

				try
				{
					JSONObject jsonObj = new JSONObject(params);
					_itemName = jsonObj.getString("itemName");
					_nlatitude = jsonObj.getJSONArray("nLatitude");
					_nlongitude = jsonObj.getJSONArray("nLongitude");

					// Same pairing rule as for polygons: the i-th latitude goes with the i-th
					// longitude.
					for(int i=0 ; i < _nlatitude.length(); i++ )
					{
						double _latitude =  _nlatitude.getDouble(i);
						double _longitude =  _nlongitude.getDouble(i);
						LatLng latlng = new LatLng(_latitude,_longitude);
						_points.add(latlng);
					}
					polyline_visible = jsonObj.getBoolean("visible");
					polyline_strokepen_color = jsonObj.getString("strokepen_color");
					_strokepen_width = jsonObj.getInt("strokepen_width");
					_s_strokepen_color = Color.parseColor(polyline_strokepen_color);
					addPolyline(_itemName, _points,polyline_visible,_s_strokepen_color,_strokepen_width);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				_points.clear();
				break;
			}
			super.handleMessage(msg);
		}
	};

	// current location
	private void setLoadfromCurrentlocation(final int constViewMode, final float zoomlevel)
	{
		 // Registers a listener on every enabled provider with a 1000 ms minimum interval and no
		 // minimum distance; if no provider is enabled nothing is registered and the map is never
		 // requested.
		 final LocationManager mLocationManager = (LocationManager)mcontext.getSystemService(Context.LOCATION_SERVICE);
	     List<String> providers = mLocationManager.getProviders(true);
	     for (String provider : providers)
	     {
	         // Each listener removes only itself on its first fix, so with two providers enabled
	         // connectGoogleServer can run once per provider.
	         mLocationManager.requestLocationUpdates(provider, 1000, 0, new LocationListener() {

	            public void onStatusChanged(String provider, int status, Bundle extras) {}

	            public void onProviderEnabled(String provider) {}

	            public void onProviderDisabled(String provider) {}

	            public void onLocationChanged(Location location)
	            {
	                //remove location callback:
	                mLocationManager.removeUpdates(this);

	                //open the map:
	                mLatitude = location.getLatitude();
	                mlongitude = location.getLongitude();
	                connectGoogleServer(constViewMode,zoomlevel);
	            }
	        });
	    }
	}

	// google setmap map view
	private void connectGoogleServer(int constViewMode,float zoomlevel)
	{
		// Stores view mode and zoom so onMapReady can apply them once getMapAsync delivers the
		// map.
		mConstViewMode = constViewMode;
		mZoomlevel = zoomlevel;
		mMapFragment.getMapAsync(this);
	}

	/**
	 * Requests the map again while keeping the previously stored view mode and zoom.
	 */
	private void connectGoogleServer()
	{
		mMapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		// A null map leaves googleMap unset, so later setters that dereference it without a check
		// would fail.
		if(googleMap != null)
		{
			this.googleMap = googleMap;
			// Only ConnectionResult.SUCCESS proceeds; any other status sends the disable error
			// event and leaves the view hidden.
			int service = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mcontext);
			if(service == ConnectionResult.SUCCESS)
			{
				LocationRequest mLocationRequest = LocationRequest.create().setInterval(30 * 1000).setPriority(LocationRequest.PRIORITY_LOW_POWER);
				if(mLocationClient != null)
				{
					// Connecting here leads to onConnected, which moves the camera and registers
					// the gesture and camera listeners.
					mLocationClient.connect();
				}

				Log.i(LOG_TAG, "GooglePlayServicesUtil ConnectionResult : SUCCESS");
				// Copies the load zoom into mCurrZoomLevel, which onConnected later reads through
				// GetZoomLevel for the camera.
				SetZoomLevel(mZoomlevel);
				SetViewMode(mConstViewMode);
				SetShowZoom(mShowZoom);
				try
				{
					// The view is only made visible when the plugin view reports itself visible;
					// isVisible can throw TalrifenPluginException, which is logged.
					if(view.isVisible())
						view.setVisibility(View.VISIBLE);
				}
				catch (TalrifenPluginException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// google play services fail : error code 1503
				Log.i(LOG_TAG, "GooglePlayServicesUtil ConnectionResult : FAIL = " + service);
				SendEvent(ONERROR_DISABLE_EVENT_TYPE, ONERROR_EVENTID_TYPE,null,null);
			}
		}
		else
		{
			Log.i(LOG_TAG, "googleMap : " + googleMap);
		}
	}

	/***
	 * googleMap 현재 중심 좌표값
	 */
	public int[] GetCenterLocation()
	{
	    // Without a map nothing is read and the disable error event is sent.
	    if(googleMap != null)
	    {
	    	// setOnCameraChangeListener keeps a single listener, so this replaces the one
	    	// onConnected registered and center-change events stop being sent after this call.
	    	googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraposition)
				{
					if(cameraposition != null)
					{
						 mLatitude = cameraposition.target.latitude;
					     mlongitude = cameraposition.target.longitude;
					     mCurrZoomLevel = cameraposition.zoom;
					}

					// current location
					Log.i(LOG_TAG, "setOnCameraChangeListener mLatitude : " + mLatitude);
					Log.i(LOG_TAG, "setOnCameraChangeListener mlongitude : " + mlongitude);

				}
			});

	    	// Only with the my-location layer enabled does it try the fused last location;
	    	// connect() is asynchronous, so the immediate isConnected check succeeds only if a
	    	// connection already existed.
	    	if(googleMap.isMyLocationEnabled())
		    {
		    	if(mLocationClient != null)
				{
		    		mLocationClient.connect();
		    		if(mLocationClient.isConnected())
		    		{
		    			mLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
		    			if (mLocation != null)
		    			{
		    				mLatitude = mLocation.getLatitude();
		    				mlongitude = mLocation.getLongitude();
		    			}
   	       				Log.i(LOG_TAG, "mLatitude : " + mLatitude);
	    	   			Log.i(LOG_TAG, "mlongitude : " + mlongitude);
		    		}
		    		else if(mLocationClient.isConnecting())
		    		{
		    			Log.e(LOG_TAG, "mLocationClient is not isConnecting");
		    		}
		    		else
		    		{
		    			Log.e(LOG_TAG, "mLocationClient is not connected");
		    		}
				}
				else
				{
					mLocationClient.disconnect();
					Log.e(LOG_TAG, "mLocationClient : " + mLocationClient);
				}
		    }
	    }
	    else
	    {
	    	Log.e(LOG_TAG, "googleMap : " + googleMap);
	    	SendEvent(ONERROR_DISABLE_EVENT_TYPE, ONERROR_EVENTID_TYPE,null,null);
	    }

	    return null;
	}

	public void SetCenterLocation(LatLng latlng)
	{
	}

	/***
	 * 구글맵 뷰모드 정합상태 정의
	 */
	public int GetViewMode()
	{
		mViewMode = googleMap.getMapType();
		return mViewMode;
	}

	/***
	 * 뷰모드 값을 구글맵 map type 으로 변환하여 설정
	 * @param gViewMode google view mode
	 */
	public void SetViewMode(int gViewMode)
	{
		Log.e(LOG_TAG, "SetViewMode : " + gViewMode);
		int viewmode = 0;
		// Maps host modes 0 to 3 onto map types; any other value leaves viewmode at 0, which is
		// GoogleMap.MAP_TYPE_NONE, so a mode of 7 shows no base tiles.
		switch(gViewMode)
		{
		case 0:
			viewmode = GoogleMap.MAP_TYPE_NORMAL;
			break;
		case 1:
			viewmode = GoogleMap.MAP_TYPE_SATELLITE;
			break;
		case 2:
			viewmode = GoogleMap.MAP_TYPE_HYBRID;
			break;
		case 3:
			viewmode = GoogleMap.MAP_TYPE_TERRAIN;
			break;
		}

		// Guarded so SetViewMode can run before the map is ready; onMapReady reapplies the stored
		// mode later.
		if(googleMap != null)
		{
			googleMap.setMapType(viewmode);
		}
	}

	public int GetZoomLevel()
	{
		// Refreshes the stored min and max zoom but returns the current zoom truncated to int, so
		// 15.8 is reported as 15.
		mMaxZoomLevel = googleMap.getMaxZoomLevel();
		mMinZoomLevel = googleMap.getMinZoomLevel();
		Log.i(LOG_TAG, "mCurrZoomLevel : " + mCurrZoomLevel);
		return (int) mCurrZoomLevel;
	}

	public void SetZoomLevel(float mZoomLevel)
	{
		mCurrZoomLevel = mZoomLevel;
	}

	public void GetShowMode()
	{

	}

	public void SetShowMode()
	{

	}

	public boolean GetShowZoom()
	{
		 mShowZoom = googleMap.getUiSettings().isZoomControlsEnabled();
		 return mShowZoom;
	}
	/**
	 * Safe to call before the map exists because the value is kept in mShowZoom and reapplied by
	 * onMapReady.
	 */
	public void SetShowZoom(boolean zoom)
	{
		mShowZoom = zoom;
		if(googleMap != null)
		{
			googleMap.getUiSettings().setZoomControlsEnabled(zoom);
		}
	}

	public boolean GetShowNavigator()
	{
		return false;
	}

	public void SetShowNavigator(boolean navigator)
	{

	}

	public void GetShowMapScale()
	{

	}

	public void SetShowMapScale()
	{

	}

	public boolean GetShowIndoor()
	{
		 return mShowIndoor = googleMap.isIndoorEnabled();
	}

	/**
	 * Unlike SetShowZoom and SetViewMode, this and the following setters dereference googleMap
	 * directly, so they need the map to be ready.
	 */
	public void SetShowIndoor(boolean indoor)
	{
		googleMap.setIndoorEnabled(indoor);
	}

	public boolean GetShowTraffic()
	{
		return mShowTraffic = googleMap.isTrafficEnabled();
	}

	public void SetShowTraffic(boolean traffic)
	{
		googleMap.setTrafficEnabled(traffic);
	}

	public boolean GetShowRotateGesture()
	{
		return mShowRotateGestures = googleMap.getUiSettings().isRotateGesturesEnabled();
	}

	public void SetShowRotateGesture(boolean rotategesture)
	{
		googleMap.getUiSettings().setRotateGesturesEnabled(rotategesture);
	}

	public boolean GetShowCompass()
	{
		return mShowCompass = googleMap.getUiSettings().isCompassEnabled();
	}

	public void SetShowCompass(boolean compass)
	{
		 googleMap.getUiSettings().setCompassEnabled(compass);
	}

	public void SetScrollGesturesEnabled(boolean scrollgesture)
	{
		 googleMap.getUiSettings().setScrollGesturesEnabled(scrollgesture);
	}

	/**
	 * 전달받은 데이터를 핸들러로 전송
	 */
	public void LoadHandler(String params)
	{
		// Queues the load request; the map starts loading after the 500 ms delay in
		// MapPostDelayed.
		MapPostDelayed mPostDelayed = new MapPostDelayed(LOAD_MODE, params);
		mPostDelayed.run();
	}

	/***
	 * 위도와 경도로부터 주소값을 구하는 method
	 * @param latitude 위도
	 * @param longitude 경도
	 * @param maxResultCount 읽어올 최대 주소값 개수
	 * @param locale 주소 언어
	 */
	public void getAddress(Double latitude, Double longitude, int maxResultCount, String locale)
	{
		String strAddress = null;
		// A missing locale or the literal "undefined" falls back to the device country through
		// setDefaultLocale.
		if (locale == null || locale.equals("undefined"))
		{
			locale = setDefaultLocale();
		}
		// Only en, ja and ko are passed on; for example "fr" becomes "en".
		if( !locale.equals("en") && !locale.equals("ja") && !locale.equals("ko")  )
		{
			locale = "en";
		}

		// %f formats with six decimals, so 37.5665 is sent as 37.566500.
		String queryPage = String.format("https://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=true&language=%s", latitude, longitude, locale);

		StringBuilder html = new StringBuilder();
		html = getHttpInfo(queryPage);
		try
		{
			JSONObject jObj = new JSONObject(html.toString());
			JSONArray _addresses =  jObj.getJSONArray("results");
			JSONArray addresses = new JSONArray();

			// Copies at most maxResultCount results: with five results and a limit of 2 only
			// indices 0 and 1 are kept, a limit of 0 gives an empty array, and a negative limit
			// never matches so all are copied.
			for(int i = 0 ; i < _addresses.length() ; i++ )
			{
				if(i == maxResultCount)
				{
					break;
				}
				else
				{
					addresses.put(i,_addresses.get(i));
				}
			}

			// The event carries the queried point as centerlocation, the trimmed results as
			// addresses, and any coordinates stored earlier by getCoordinates.
			LatLng location = new LatLng(latitude, longitude);
			SendEvent(ONRECVSUCCESS_EVENT_TYPE, ONRECV_EVENT_TYPE_EVENTID_TYPE, location,addresses);
		}
		catch(JSONException  e)
		{
			SendEvent(ONERROR_IRREGULAR_EVENT_TYPE, ONERROR_EVENTID_TYPE,null,null);
		}
		return;
	}

	/**
	 * 주소값으로부터 경도, 위도 구하는 method
	 * @param straddress 주소
	 */
	public void getCoordinates(String straddress)
	{
		String encodingAddr = null;
		Double longitude = null;
		Double latitude = null;
		StringBuilder html = null;

		// Allows digits, ASCII letters, Hangul ranges, space, comma, hyphen and the '|' character
		// inside the class; "Seoul, Jung-gu" passes while "Main St." fails on the period and sends
		// the irregular error event.
		if(!straddress.matches("[0-9|a-z|A-Z|ㄱ-ㅎ|ㅏ-ㅣ|가-힝| |,|-]*"))
		{
			Log.i(LOG_TAG, "특수문자있음 ");
			SendEvent(ONERROR_IRREGULAR_EVENT_TYPE, ONERROR_EVENTID_TYPE,null,null);
			return;
		}

		try
		{
			encodingAddr = URLEncoder.encode(straddress,"UTF-8");
		}
		catch (IOException e1)
		{
			SendEvent(ONERROR_IRREGULAR_EVENT_TYPE, ONERROR_EVENTID_TYPE,null,null);
			e1.printStackTrace();
			return;
		}

		String queryPage = String.format("https://maps.googleapis.com/maps/api/geocode/json?sensor=true&address=%s", encodingAddr);

		html  = new StringBuilder();
		html = getHttpInfo(queryPage);

		try
		{
			JSONObject jObj = new JSONObject(html.toString());
			JSONArray results_array = (JSONArray) jObj.get("results");

			// When several results come back the loop keeps overwriting, so the last result's
			// location wins.
			for(int i =0; i < results_array.length(); i++)
			{
				JSONObject reslut_list = results_array.getJSONObject(i);
				JSONObject geometry = reslut_list.getJSONObject("geometry");
				JSONObject location = geometry.getJSONObject("location");
				longitude = location.getDouble("lng");
				latitude = location.getDouble("lat");
				System.out.println("lng : " + longitude + " lat : " + latitude);
			}
		}
		catch(JSONException  e)
		{
			SendEvent(ONERROR_IRREGULAR_EVENT_TYPE, ONERROR_EVENTID_TYPE,null,null);
			return;
		}

		// Zero results leave both values null and produce the error event; on success the result
		// travels in the coordinates key, since SendEvent reads getCoodinates.
		if(latitude != null && longitude != null)
		{
			LatLng coodinates = new LatLng(latitude, longitude);
			setCoodinates(coodinates);
			SendEvent(ONRECVSUCCESS_EVENT_TYPE, ONRECV_EVENT_TYPE_EVENTID_TYPE,null,null);
		}
		else
		{
			SendEvent(ONERROR_IRREGULAR_EVENT_TYPE, ONERROR_EVENTID_TYPE,null,null);
		}

		return;
	}

	public void removeItem(String item, String itemName)
	{
		Log.i(LOG_TAG,"removeItem item :" + item + " itemName :" + itemName);
		// item selects the list to search; any value other than marker, polygon or polyline does
		// nothing.
		if(item.equals("marker"))
		{
			Map<String, Marker> param = new HashMap<String, Marker>();
			Marker removeItem = null;
			// Only the first entry holding itemName is removed from the map, so with duplicate
			// names the earliest added shape goes first.
			for(int i = 0; i < MarkerItemList.size(); i++)
			{
				if(MarkerItemList.get(i).containsKey(itemName))
				{
					param = MarkerItemList.get(i);
					removeItem = param.get(itemName);
					removeItem.remove();
					Log.i(LOG_TAG,"removeItem itemName :" + itemName + " removeItem : " + removeItem  );
					break;
				}
			}
			// When a match was found, param is that entry's own map, so clearing it stops the same
			// name being found again while the empty map stays in the list.
			param.clear();
		}
		else if(item.equals("polygon"))
		{
			Map<String, Polygon> param = new HashMap<String, Polygon>();
			Polygon removeItem = null;
			for(int i = 0; i < PolygonItemList.size(); i++)
			{
				// Removal works like the marker branch: the first entry with the name loses its
				// shape.
				param = PolygonItemList.get(i);
				if(param.containsKey(itemName))
				{
					removeItem = param.get(itemName);
					removeItem.remove();
					Log.i(LOG_TAG,"removeItem itemName :" + itemName + " removeItem : " + removeItem  );
					break;
				}
			}
			param.clear();
		}
		else if(item.equals("polyline"))
		{
			Map<String, Polyline> param = new HashMap<String, Polyline>();
			Polyline removeItem = null;
			for(int i = 0; i < PolylineItemList.size(); i++)
			{
				param = PolylineItemList.get(i);
				if(param.containsKey(itemName))
				{
					removeItem = param.get(itemName);
					removeItem.remove();
					Log.i(LOG_TAG,"removeItem itemName :" + itemName + " removeItem : " + removeItem  );
					break;
				}
			}
			param.clear();
		}
	}

    /**
     * Queues an add-marker request; the JSON is parsed by the handler after the 500 ms delay.
     */
    public void MakerHandler(String itemName)
	{
		MapPostDelayed mPostDelayed = new MapPostDelayed(ADDMARKER_MODE, itemName);
		mPostDelayed.run();
	}

	/**
	 * Decides between local and remote icons: http and https give false, while file URLs, other
	 * protocols and strings that do not parse as URLs give true; "%USERAPP%icons/a.png" throws
	 * MalformedURLException and counts as a file.
	 */
	private boolean isFileURL(String urlString) {
		String protocol;
		try {
			URL url = new URL(urlString);
			protocol = url.getProtocol();

			if(protocol == null ||
					protocol.isEmpty() ||
					protocol.equalsIgnoreCase("file")) {
				return true;
			} else if(protocol.equalsIgnoreCase("http") ||
					protocol.equalsIgnoreCase("https")) {
				return false;
			}
		} catch (IOException ex) {
			/*
			* illegal url system path
			 */
		}
		return true;
	}

	/**
	 * Downloads and decodes an image, returning null on any IOException; it blocks, so addMaker
	 * calls it from a background thread.
	 */
	private Bitmap loadBitmap(String urlString) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			// Ten second limits on both connect and read keep a slow image host from holding the
			// loader thread indefinitely.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to load bitmap (" + urlString + ")", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Requires googleMap to be ready and text to be non-null, since both are dereferenced without
	 * checks.
	 */
	private void addMaker(String itemName, double latitude, double longitude, String text,
						  boolean visible, String imagePath, boolean draggable) {
		Log.i(LOG_TAG, "addMarker itemName :" + itemName + "latitude : " + latitude + " longitude : "
				+ longitude + " text : " + text + " image : " +imagePath + " draggable : " + draggable );
		LatLng latLng = new LatLng(latitude,longitude);
		markeroption.position(latLng);
		markeroption.draggable(draggable);
		// The camera animates to every new marker, so after several adds the view ends on the last
		// one.
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
		marker = googleMap.addMarker(markeroption);
		// Installing the adapter here makes snippets render through TalrifenInfoWindowAdapter.
		googleMap.setInfoWindowAdapter(infoWindowAdapter);

		// An empty text leaves the marker without a snippet, so its info window shows an empty
		// TextView.
		if (!text.isEmpty())
		{
			marker.setSnippet(text);
		}
		marker.setVisible(visible);

		if (imagePath != null && !imagePath.isEmpty())
		{
			BitmapDescriptor icon = null;
			// Local paths are resolved through urlPath and used only if they name an existing
			// file; otherwise the marker keeps the default icon.
			if(isFileURL(imagePath))
			{
				String imageUrl = urlPath(imagePath);
				File imageFile = new File(imageUrl);
				if(imageFile.exists() && imageFile.isFile()) {
					icon = BitmapDescriptorFactory.fromPath(imageUrl);
				}
			} else {
				// Remote icons load on a new thread and the icon is set by posting back to
				// handler, so the marker first appears with the default icon and switches when the
				// download finishes; a failed download leaves it unchanged.
				final Marker target = marker;
				final String remotePath = imagePath;
				new Thread(new Runnable() {
					@Override
					public void run() {
						final Bitmap bitmap = loadBitmap(remotePath);
						if(bitmap != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									target.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
								}
							});
						}
					}
				}).start();
			}
			if(icon != null)
				marker.setIcon(icon);
		}

		// Each marker gets a new one-entry map so removeItem can find it by name.
		MarkerItem = new HashMap<String, Marker>();
		MarkerItem.put(itemName, marker);
		MarkerItemList.add(MarkerItem);

		// Replaces the marker click listener that onConnected registered; returning false keeps
		// the map's default behaviour of centering and opening the info window.
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker)
			{
				LatLng latLng = marker.getPosition();
				latLng.toString();
				Log.i(LOG_TAG, "addMarker onMarkerClick latLng.toString() : " + latLng.toString());
				return false;
			}
		});
	}

	/**
	 * Queues an add-polygon request for the handler.
	 */
	public void PolygonHandler(String itemName)
	{
		MapPostDelayed mPostDelayed = new MapPostDelayed(ADDPOLYGON_MODE, itemName);
		mPostDelayed.run();
	}

	/**
	 * Builds fresh options for every polygon, so points from earlier polygons are not carried
	 * over.
	 */
	private void addPolygon(String itemName, ArrayList<LatLng> points,
		boolean visible, int strokepen_color, int strokepen_width,  int fillbrush_color)
	{
		polygonoption = new PolygonOptions();
		polygonoption.addAll(points);
		polygon = googleMap.addPolygon(polygonoption);
		polygon.setVisible(visible);
		polygon.setStrokeColor(strokepen_color);
		polygon.setStrokeWidth(strokepen_width);
		polygon.setFillColor(fillbrush_color);
		// The camera moves to the second vertex, so points must hold at least two entries or
		// get(1) throws IndexOutOfBoundsException.
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(points.get(1)));

		PolygonItem = new HashMap<String, Polygon>();
		PolygonItem.put(itemName, polygon);
		PolygonItemList.add(PolygonItem);
	}

	/**
	 * Queues an add-polyline request for the handler.
	 */
	public void PolylineHandler(String itemName)
	{
		MapPostDelayed mPostDelayed = new MapPostDelayed(ADDPOLYLINE_MODE, itemName);
		mPostDelayed.run();
	}

	/**
	 * Works like addPolygon but without a fill color.
	 */
	private void addPolyline(String itemName, ArrayList<LatLng> points,
			boolean visible, int color, int width)
	{
		polylineoption = new PolylineOptions();
		polylineoption.addAll(points);
		polyline = googleMap.addPolyline(polylineoption);
		polyline.setVisible(visible);
		polyline.setWidth(width);
		polyline.setColor(color);
		// Same rule as for polygons: at least two points are needed because the camera targets
		// points.get(1).
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(points.get(1)));

		PolylineItem = new HashMap<String, Polyline>();
		PolylineItem.put(itemName, polyline);
		PolylineItemList.add(PolylineItem);
	}

	/**
	 * Builds the event JSON for the host; its keys depend on eventType, and centerLocation fills
	 * the location object when given.
	 */
	private void SendEvent(int eventType, String eventId, LatLng centerLocation,JSONArray addresses)
	{
		JSONObject jsonObject = new JSONObject();
		JSONObject location = new JSONObject();
		JSONObject coordinates = new JSONObject();
		int viewmode = 0;
		String _eventId = eventId;

		// Error and geocode-success events skip GetViewMode, so they can be sent before googleMap
		// exists.
		if(eventType  == ONERROR_DISABLE_EVENT_TYPE || eventType  == ONERROR_IRREGULAR_EVENT_TYPE || eventType  == ONRECVSUCCESS_EVENT_TYPE)
		{
			viewmode = 0;
		}
		else
		{
			// Inverse of SetViewMode: map types are turned back into host modes 0 to 3, and any
			// other type stays 0.
			switch(GetViewMode())
			{
			case GoogleMap.MAP_TYPE_NORMAL :
				viewmode = 0;
				break;
			case GoogleMap.MAP_TYPE_SATELLITE :
				viewmode = 1;
				break;
			case GoogleMap.MAP_TYPE_HYBRID :
				viewmode = 2;
				break;
			case GoogleMap.MAP_TYPE_TERRAIN :
				viewmode = 3;
				break;
			}
		}

		try
		{
			if(centerLocation != null)
			{
				location.put("latitude", centerLocation.latitude);
				location.put("longitude", centerLocation.longitude);
			}

			switch(eventType)
			{
			// Load and center-change events call GetZoomLevel, which reads googleMap, so they are
			// sent only once the map is ready.
			case ONLOAD_EVENT_TYPE :
				if(getCoodinates() != null)
				{
					coordinates.put("latitude", getCoodinates().latitude);
					coordinates.put("longitude", getCoodinates().longitude);
				}

				jsonObject.put("eventid", eventId);
				jsonObject.put("centerlocation", location);
				jsonObject.put("coordinates", coordinates);
				jsonObject.put("viewmode", viewmode);
				jsonObject.put("zoomlevel", GetZoomLevel());
				jsonObject.put("addresses", addresses);
				break;
			case ONDRAG_EVENT_TYPE :
				jsonObject.put("eventid", eventId);
				jsonObject.put("location", location);
				break;
			case ONCLICIK_EVENT_TYPE :
				jsonObject.put("eventid", _eventId);
				jsonObject.put("location", location);
				break;
			case ONCENTERCHANGE_EVENT_TYPE :
				jsonObject.put("eventid", eventId);
				jsonObject.put("centerlocation", location);
				jsonObject.put("viewmode", viewmode);
				jsonObject.put("zoomlevel", GetZoomLevel());
				jsonObject.put("addresses", addresses);
				break;
			// The numeric errorcode and its message are fixed for each error type.
			case ONERROR_DISABLE_EVENT_TYPE :
				jsonObject.put("eventid", eventId);
				jsonObject.put("errorcode", 1503);
				jsonObject.put("errormsg", "Device provider disable");
				break;
			case ONERROR_IRREGULAR_EVENT_TYPE :
				jsonObject.put("eventid", eventId);
				jsonObject.put("errorcode", 1504);
				jsonObject.put("errormsg", "Irregular Expression error");
				break;
			case ONRECVSUCCESS_EVENT_TYPE :
				if(getCoodinates() != null)
				{
					coordinates.put("latitude", getCoodinates().latitude);
					coordinates.put("longitude", getCoodinates().longitude);
				}
				jsonObject.put("eventid", eventId);
				jsonObject.put("centerlocation", location);
				jsonObject.put("coordinates", coordinates);
				jsonObject.put("viewmode", viewmode);
				// Uses the stored float zoom rather than GetZoomLevel, so this event does not
				// touch the map and keeps the fraction.
				jsonObject.put("zoomlevel", mCurrZoomLevel );
				jsonObject.put("addresses", addresses);
				break;
				default:
					break;
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		Log.i(LOG_TAG, "jsonObject : " + jsonObject.toString());
		// A JSONException above still sends whatever keys were added before it was thrown.
		Native.SendWapperEvent(handle, "on_plugin_event", "GoogleMap", jsonObject.toString());

	}

	/**
	 * Locale 이 없는 경우 디폴트 언어지원
	 */
	private String setDefaultLocale()
	{
		// Picks the geocoding language from the device country: KR gives ko, US gives en, JP gives
		// ja, and every other country gives en.
		String locale = null;
		if(mcontext.getResources().getConfiguration().locale.getCountry().equals("KR") )
		{
			locale = "ko";
		}
		else if(mcontext.getResources().getConfiguration().locale.getCountry().equals("US") )
		{
			locale = "en";
		}
		else if(mcontext.getResources().getConfiguration().locale.getCountry().equals("JP") )
		{
			locale = "ja";
		}
		else
		{
			locale = "en";
		}

		return locale;
	}

	/**
	 * Expands the %USERAPP% and %SD_CARD% prefixes into absolute paths for local marker icons.
	 */
	private String urlPath(String imageurl)
	{
		String realPath = null;
		String userapp = "%USERAPP%";
		String sdcard = "%SD_CARD%";

		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();

		// For example, "%USERAPP%icons/a.png" becomes appPath + "/icons/a.png". A "%SD_CARD%"
		// prefix resolves under external storage + "/TALRIFEN/". Any other string is returned
		// unchanged.
		if(imageurl.startsWith(userapp)) {
			realPath = rm.getAppPath() + "/" + imageurl.substring(userapp.length(), imageurl.length());
		} else if(imageurl.startsWith(sdcard)) {
			realPath = rm.getExternalStoragePath() + "/TALRIFEN/" + imageurl.substring(sdcard.length(), imageurl.length());
		} else {
			realPath = imageurl;
		}
		Log.d("", "realPath :" + realPath);
		return realPath;
	}

	// google client callbacks
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// Only logged; no event reaches the host, and onConnected never runs, so the camera is not
		// positioned and listeners are not registered.
		Log.d(LOG_TAG, "onConnectionFailed : " + result.getErrorCode() + " " + result.toString());
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		Log.d(LOG_TAG, "onConnected connectionHint " + connectionHint);
		// Moves without animation to the stored center at the truncated current zoom; for example
		// 37.5, 127.0 with mCurrZoomLevel 12.0 gives zoom 12.
		LatLng latLng = new LatLng(mLatitude, mlongitude);
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, GetZoomLevel()));

		// Map, marker and camera callbacks are all routed to this object, which turns them into
		// host events.
		googleMap.setOnMapLoadedCallback(this);
		googleMap.setOnMapClickListener(this);
		googleMap.setOnMarkerDragListener(this);
		googleMap.setOnMapLongClickListener(this);
		googleMap.setOnMarkerClickListener(this);
		googleMap.setOnCameraChangeListener(this);

		// For satellite and hybrid types the load event is sent right away by calling onMapLoaded
		// directly; other types wait for the map's loaded callback.
		if(GetViewMode() == GoogleMap.MAP_TYPE_SATELLITE || GetViewMode() ==  GoogleMap.MAP_TYPE_HYBRID  )
		{
			onMapLoaded();
		}
	}

	@Override
	public void onConnectionSuspended(int i)
	{
		Log.d(LOG_TAG, "onConnectionSuspended");
		// A suspended location connection is reported with the same disable error as missing Play
		// Services.
		SendEvent(ONERROR_DISABLE_EVENT_TYPE, ONERROR_EVENTID_TYPE,null,null);
	}

	@Override
	public void onMarkerDragStart(Marker marker)
	{
		Log.i(LOG_TAG, "onMarkerDragStart() " + marker.getPosition().latitude + " " + marker.getPosition().longitude);
		// Start, move and end of a marker drag all use the drag event type with different event
		// ids, each carrying the marker's current position.
		SendEvent(ONDRAG_EVENT_TYPE, ONMAPDRAGSTART_EVENTID_TYPE, marker.getPosition(),null);
	}

	@Override
	public void onMarkerDrag(Marker marker)
	{
		Log.i(LOG_TAG, "onMarkerDrag() " + marker.getPosition().latitude + " " + marker.getPosition().longitude);
		SendEvent(ONDRAG_EVENT_TYPE, ONMAPDRAG_EVENTID_TYPE, marker.getPosition(),null);
	}

	@Override
	public void onMarkerDragEnd(Marker marker)
	{
		LatLng dragPosition = marker.getPosition();
		double dragLat = dragPosition.latitude;
		double dragLong = dragPosition.longitude;
		Log.i(LOG_TAG, "onMarkerDragEnd() dragLat : " + dragLat + " dragLong : " + dragLong);
		SendEvent(ONDRAG_EVENT_TYPE, ONMAPDRAGEND_EVENTID_TYPE, marker.getPosition(),null);
	}

	/**
	 * Performs a blocking GET and returns the body with each line followed by a newline; a non-200
	 * response or an exception returns an empty builder, which makes the callers' JSON parsing
	 * fail.
	 */
	private StringBuilder getHttpInfo(String queryPage)
	{
		StringBuilder result = new StringBuilder();
		ArrayList<String>  resultInt = new ArrayList<String>();
	    HttpURLConnection connect = null;
	    BufferedReader br = null;
	    try {
	        URL url = new URL(queryPage);
	        connect = (HttpURLConnection)url.openConnection();

	        if (connect != null)
	        {
	            // Only the connect timeout is set to one second; reading uses the connection's
	            // default.
	            connect.setConnectTimeout(1000);
	            connect.setUseCaches(false);

	            // Reading happens only for HTTP 200, so error pages never reach the JSON parser.
	            if (connect.getResponseCode() == HttpURLConnection.HTTP_OK)
	            {
	                br = new BufferedReader(new InputStreamReader(connect.getInputStream()));

	                while (true)
	                {
	                    String line = br.readLine();
	                    if (line == null)
	                    {
	                    	br.close();
	                        break;
	                    }
	                    result.append(line+"\n");
	                }
	            }

	            connect.disconnect();
	        }
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	        // The caller's parse of the empty result then sends another irregular error, so one
	        // failed request produces two error events.
	        SendEvent(ONERROR_IRREGULAR_EVENT_TYPE, null,null,null);
	    } catch (IOException e) {
	        e.printStackTrace();
	        SendEvent(ONERROR_IRREGULAR_EVENT_TYPE, null,null,null);
	    } finally {
	        if (br != null) {
	            try {
	                br.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        if (connect != null) {
	            connect.disconnect();
	        }
	    }

	    return result;
	}

	@Override
	public void onMapLongClick(LatLng latlng)
	{
		Log.i(LOG_TAG, "onMapLongClick()");
	}

	@Override
	public void onMapLoaded()
	{
		Log.i(LOG_TAG, "onMapLoaded() mLatitude : " + mLatitude  + " mlongitude : " + mlongitude);
		// Reports the stored center from load or location fix, not the camera's current target.
		LatLng latLng = new LatLng(mLatitude, mlongitude);
		SendEvent(ONLOAD_EVENT_TYPE, ONLOAD_EVENTID_TYPE, latLng,null);
	}

	@Override
	public void onMapClick(LatLng point)
	{
		Log.i(LOG_TAG, "onMapClick()");
		// The click point is sent as the event's location.
		SendEvent(ONCLICIK_EVENT_TYPE, ONCLICIK_EVENTID_TYPE, point,null);
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		Log.i(LOG_TAG, "onMarkerClick()");
		// Returning false lets the map apply its default marker click handling.
		return false;
	}

	@Override
	public void onCameraChange(CameraPosition position)
	{
		// Each camera move updates the stored zoom and sends the new center; the stored mLatitude
		// and mlongitude are left unchanged.
		if(position != null)
		{
			double posLat = position.target.latitude;
			double posLong = position.target.longitude;
			Log.i(LOG_TAG, "onCameraChange posLat : " + posLat + " posLong : " + posLong);
			mCurrZoomLevel = position.zoom;

			// The event reports position.target as the new center.
			LatLng location = position.target;
			SendEvent(ONCENTERCHANGE_EVENT_TYPE, ONCENTERCHANGE_EVENTID_TYPE, location,null);
		}

		 // current location
		Log.i(LOG_TAG, "onCameraChange mLatitude : " + mLatitude + " mlongitude : " + mlongitude);
	}
}
