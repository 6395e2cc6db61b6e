/*
 * Reports device location and compass heading to the native layer as JSON events and supports
 * three commands: a one-shot position request, a periodic watch, and a watch stop. Each command
 * first passes a permission check, and then execute_internal parses its string parameters and
 * starts a session. The Compass instance also serves as the "session running" flag, so a second
 * start is ignored until a stop method clears it. Callrun is posted to the UI thread to register
 * LocationListeners, whose callbacks only cache the newest fix through synchronized setters. A
 * java.util.Timer thread then reads that cache and emits either a success event from
 * sendLocationJs or an error from errorevent.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissnionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoListener extends TalrifenPlugin 
{
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}

	private static String  LOG_TAG = "GeoListenr";
 
	/**
	 * Besides supplying the heading, a non-null value marks a running session of either mode, and
	 * both start methods return early while it is set.
	 */
	private Compass mHeading = null;
	/**
	 * getCurrentLocation also assigns this field for its GPS check, so stopGetCurrentPosition
	 * removes listeners from it and clears it too.
	 */
	private LocationManager mLocMwatchStart = null;
	private LocationManager mLocMGetCurrentPosition = null;
	/**
	 * The latest fix and its source type ("1" for any non-network provider, "2" for network) are
	 * written by listener callbacks on the main thread and read by timer tasks.
	 */
	private Location mLocationWatchStartLoc = null;
	private Location mGetCurrentPositionLoc = null;
	private String mSourcestypeWatchStart = "";
	private String mSourcestypeGetCurrentPosition = "";
 
	/**
	 * These are the providers enabled at watch start. When this is non-null, sendLocationInfo can
	 * fall back to last known locations while no fix is cached.
	 */
	List<String> mWatchStartLastProvider = null;
	
	/**
	 * Both modes share this timer. stopWatchStart cancels it, while one-shot tasks cancel only
	 * themselves.
	 */
	private Timer timer = null; 
	/**
	 * The event payload is created on each start and nulled on stop. sendLocationJs overwrites its
	 * keys on every send, and the watch tick checks that it is non-null before sending.
	 */
	private JSONObject position = null;
	private static int m_nAccury = 0;
	private Thread thread = null;
	private String method = null;
	
	public GeoListener(String paramString)
	{
		super(paramString);
	}

	@Override
	public void init(JSONObject paramObject) 
	{
	}

	@Override
	public void release(JSONObject paramObject) 
	{
	}
	
	@Override
	public void execute(String method, JSONObject paramObject) {
		// When permissions are missing, nothing runs here. onPermissionGranted then recovers the
		// command from the "method" key of paramObject, so paramObject must carry that key.
		TalrifenPermissnionManager npm = TalrifenPermissnionManager.getInstance();
		npm.setTargetPlugin(this, paramObject);
		if(!npm.hasPermissions()) {
			npm.permissionrunUiThread();
		}else {
			execute_internal(method, paramObject);
		}
	}
	
	@Override
	public void onPermissionGranted(JSONObject paramObject){
		Log.d(LOG_TAG, "onPermissionGranted()");
		String method;
		try {
			// If the "method" key is missing, the JSONException is swallowed and no command runs.
			method = paramObject.getString("method");
			execute_internal(method, paramObject);
		}catch(JSONException e) { }
	 
	}
	/**
	 * Unknown method names are ignored. The values under "params" must be integer strings, because
	 * they are later parsed with Integer.valueOf and Long.parseLong.
	 */
	public void execute_internal(String method, JSONObject paramObject){
		if (method.equals("getCurrentPosition"))
		{
			String EnableHighAccuracy = "";
			String Timeout = "";
			// The mode has to be recorded before Callrun runs, because Callrun.run chooses its
			// branch from getMethod().
			setMethod("getCurrentPosition");
			 
			try 
			{
				JSONObject params = paramObject.getJSONObject("params");
				EnableHighAccuracy = params.getString("Accuracy");
				Timeout = params.getString("Timeout");
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
			getCurrentLocation(EnableHighAccuracy,Timeout);
		}
		else if (method.equals("watchStart"))
		{
			String IntervalTime = "";
			String Accuracy = "";
			setMethod("watchStart");
 
			try 
			{
				JSONObject params = paramObject.getJSONObject("params");
				IntervalTime = params.getString("IntervalTime");
				Accuracy = params.getString("Accuracy");
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
			watchStart(IntervalTime, Accuracy);
		}
		else if (method.equals("watchStop"))
		{
			stopWatchStart();
		}
	}
 
	/**
	 * Tears down both modes: it removes both listeners, cancels the timer, stops the compass and
	 * drops the payload. It is synchronized so that the watch tick's synchronized block never
	 * sends while state is half cleared.
	 */
	private synchronized void stopWatchStart()
	{
		if (mLocMGetCurrentPosition != null)
		{
			mLocMGetCurrentPosition.removeUpdates(GetCurrentPositionListener);
			mLocMGetCurrentPosition = null;
			mGetCurrentPositionLoc = null;
		}
		if (mLocMwatchStart != null)
		{
			mLocMwatchStart.removeUpdates(WatchStartLocListener);
			mLocMwatchStart = null;
		}
		
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}

		if (mHeading != null)
		{
			// The compass is stopped and mHeading cleared only when Compass.mSensorManager is
			// non-null. Otherwise mHeading stays set, and later start calls return at once.
			if(Compass.mSensorManager != null)
			{
				mHeading.Stop();
				mHeading = null;
			}
		}
		
		if(position != null)
		{
			position = null;
		}
		
	}

	private void watchStart(String strTime, String straccuracy) 
	{
		// A running session of either mode blocks a new watch.
		if (mHeading != null )
			return;

		mLocMwatchStart = (LocationManager)getManager().getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		// Only the GPS provider is checked, so a device that has only network location enabled
		// gets code 2, which is reported as 4003.
		if(!mLocMwatchStart.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Log.d(LOG_TAG," GPS Off");
			errorevent("provider",2);
			return;
		}
		position = new JSONObject(); 
		int nAccuracy = Integer.valueOf(straccuracy);
		mHeading = new Compass(this.getManager().getActivity());
		// The field is static, so every GeoListener instance shares the last accuracy value.
		m_nAccury = nAccuracy;
		// getProviders(true) returns only the enabled providers. The same list is handed to
		// Callrun below.
		mWatchStartLastProvider = mLocMwatchStart.getProviders(true);
		mHeading.Start();
		callrunUiThread(mWatchStartLastProvider, strTime);
	 }

	/**
	 * With no fix cached during a watch, this tries the last known GPS location ("1") and then the
	 * last known network location ("2"). If both are null, the tick sends nothing.
	 */
	public void sendLocationInfo(Location loc , String sourcesType) 
	{
		if (loc != null) 
		{
 			Log.d(LOG_TAG, "get cur loc");
			sendLocationJs(loc , sourcesType);
		}
		else if (mWatchStartLastProvider != null) 
 		{
 			Log.d(LOG_TAG, "get watch loc");
 			Location Lastlocation = null;
 			String _sourcesType = "";
 			Lastlocation = mLocMwatchStart.getLastKnownLocation(LocationManager.GPS_PROVIDER);
 			
 			if(Lastlocation == null)
 			{
 				Lastlocation = mLocMwatchStart.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
 				if(Lastlocation != null)
 					_sourcesType = "2";
 			}
 			else
 			{
 				_sourcesType = "1";	
 			}
 			
 			if(Lastlocation != null)
 				sendLocationJs(Lastlocation , _sourcesType);
 		}
	}
	
	/**
	 * Requires mHeading and position to be non-null, so it can only be called while a session is
	 * running.
	 */
	public void sendLocationJs(Location loc, String type) 
	{
 		JSONObject coords = new JSONObject(); 
 		float heading = mHeading.getHeading();
 
 		Log.i(LOG_TAG, "latitude : " + loc.getLatitude() + " longitude : "
 				+ loc.getLongitude() + " altitude : " + loc.getAltitude()
 				+ " heading : " + heading + " speed : " + loc.getSpeed());
 
 		try 
 		{
 			coords.put("latitude", loc.getLatitude());
 			coords.put("longitude", loc.getLongitude());
 			coords.put("altitude", loc.getAltitude()); 
 			coords.put("heading", heading); 			
 			coords.put("speed", loc.getSpeed());
 			coords.put("accuracy", loc.getAccuracy());  //경도.위도의 정확도를 표시
 			coords.put("altitudeaccuracy", "0"); 

 			position.put("coords", coords);
 			position.put("sourcetype", type);
 			// Network fixes are stamped with the current wall-clock time, and other fixes with the
 			// time of the fix itself.
 			if(type.equals("2"))
 				position.put("timestamp", System.currentTimeMillis());
 			else
 				position.put("timestamp", loc.getTime());
 			
 			Native.SendDeviceEvent(this.getObjectId(), "_onrecvsuccess", position.toString());
 		} catch (JSONException e) 
 		{ 
 		}
 		
	}

	/**
	 * This static tick counter for the one-shot timeout is reset to 1 on each request and is
	 * shared across instances.
	 */
	public static int _count = 1;
	private void getCurrentLocation(String accuracy, String time)
	{
		if (mHeading != null )
			return;
		// GPS state is checked through mLocMwatchStart, while listeners are registered on the
		// separate mLocMGetCurrentPosition obtained below.
		mLocMwatchStart = (LocationManager)getManager().getActivity().getSystemService(Context.LOCATION_SERVICE);
		if(!mLocMwatchStart.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Log.d(LOG_TAG," GPS Off");
			errorevent("provider",2);
			return;
		}
		mLocMGetCurrentPosition = (LocationManager)getManager().getActivity().getSystemService(Context.LOCATION_SERVICE);
		position = new JSONObject(); 
		int _accuracy = Integer.valueOf(accuracy);
		mHeading = new Compass(this.getManager().getActivity());
		m_nAccury = _accuracy;
		List<String> providers = mLocMGetCurrentPosition.getProviders(true);

		Log.d(LOG_TAG, "provider      ====>  "+providers.size());
	        _count = 1;
 		callrunUiThread(providers , time);
 
	}
	
	/**
	 * Although Callrun extends Thread, callrunUiThread passes it to runOnUiThread, so run()
	 * executes on the main thread. requestLocationUpdates without a Looper argument needs a thread
	 * that has a Looper, and the main thread has one.
	 */
	private class Callrun extends Thread 
	{
		private List<String> providers = null;
		private String time = "";
		public Callrun(List<String> provider,String time)
		{
			providers = provider;
			this.time = time;
		}
		public void run()
		{
			if(getMethod().equals("getCurrentPosition"))
			{
				mHeading.Start();
				if(providers.size()>0 && mLocMGetCurrentPosition != null)
				{
					for(String provider : providers)
					{
						// A minimum time and distance of 0 ask for every update, so the cache ends
						// up holding whichever fix arrived last.
						mLocMGetCurrentPosition.requestLocationUpdates(provider, 0, 0,GetCurrentPositionListener);
					}					
				}
				else
				{
					errorevent("provider",2);
					return;
				}
					
				
				// Polls for a fix; gives up once the elapsed ticks exceed the timeout
				timer = new Timer();
				timer.schedule(new TimerTask()
				{
			      		@Override
			        	public void run() 
			        	{
			            	// The first tick that finds a cached fix sends it, and
			            	// stopGetCurrentPosition then unregisters the listener.
			            	if(mGetCurrentPositionLoc != null)
			            	{
			            		Log.d(LOG_TAG, "Success get location=>"+mGetCurrentPositionLoc);
			            		sendLocationInfo(mGetCurrentPositionLoc, mSourcestypeGetCurrentPosition);
			            		stopGetCurrentPosition();
			            		// stopGetCurrentPosition does not touch the Timer, so the task
			            		// must cancel itself to stop further ticks.
			            		this.cancel();
			            		Log.d(LOG_TAG, "Success get location END");
			            		return;
			            	}

			        		// Ticks come every 500 ms after a 200 ms delay, and each counts as
			        		// 500. time is parsed on every tick.
			        		if((_count*500) > Integer.valueOf(time))
			        		{
			            		// Example: with Timeout "3000", ticks 1 to 6 give 500 to 3000,
			            		// none of which exceeds the limit. Tick 7 gives 3500 and fails,
			            		// about 200 + 6*500 = 3200 ms after scheduling.
			            		Log.d(LOG_TAG, "Fail get location");
			        			errorevent("provider",3);
			        			stopGetCurrentPosition();
			        			this.cancel();
			        			Log.d(LOG_TAG, "Fail get location END");
			        			
			        		}
			        		
			        		_count++;
			        	}
			      }, 200, 500);

			}
			else if(getMethod().equals("watchStart"))
			{
				// The size is checked on mWatchStartLastProvider but the loop walks providers.
				// When started from watchStart, both refer to the same list. Unlike one-shot mode,
				// this branch still schedules the timer after error 2.
				if((mWatchStartLastProvider.size()>0) && mLocMwatchStart != null)
				{
					for(String provider : providers)
					{
						mLocMwatchStart.requestLocationUpdates(provider, 0, 0,WatchStartLocListener);
					}					
				}
				else
				{
					errorevent("provider",2);
				}
					
				
				timer = new Timer();
				// The period is IntervalTime in milliseconds, and Timer.schedule throws
				// IllegalArgumentException if the period is not positive.
				timer.schedule(new TimerTask()
				{
			      		@Override
			        	public void run() 
			        	{
			            	// Uses the same lock as stopWatchStart and the success setters. The
			            	// null checks make ticks that fire after a stop do nothing.
			            	synchronized (GeoListener.this)
			            	{
			            		if (mHeading != null && position != null && mLocMwatchStart != null)
			            			sendLocationInfo(mLocationWatchStartLoc , mSourcestypeWatchStart);
			            	}
			        	}
			      }, 0, Long.parseLong(time));
			}
			else
			{
				Log.d(LOG_TAG,"error");
			}
			super.run();
		}
	}

	public void callrunUiThread(List<String> provider , String time) 
	{
		getManager().getActivity().runOnUiThread(new Callrun(provider,time));
	}
 
	
	/**
	 * ntype 0, 1 and 2 select LOW, MEDIUM and HIGH horizontal accuracy. Any other value leaves
	 * accuracy at its default.
	 */
	public Criteria getCriteria(int ntype) 
	{
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(true); 		 // 고도
		criteria.setBearingRequired(true); 			 // 방향
		criteria.setSpeedRequired(true); 			 // 속도
		criteria.setCostAllowed(true); 				 // 비용, 요금발생
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		switch (ntype) 
		{
			case 0 :
				criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
				break;
			case 1 :
				criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
				break;
			case 2 :
				try
				{
					criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
				}
				catch(Exception e )
				{
				}
				break;
		}
		return criteria;
	}
 
	/**
	 * Runs on the timer thread after a success or timeout. It clears both location managers, the
	 * cached fix, the compass and the payload, but not the timer field.
	 */
	public void stopGetCurrentPosition()
	{
		
		if (thread != null)
		{
			thread.interrupt();
			thread = null;
		}
		
		if (mLocMwatchStart != null)
		{
			mLocMwatchStart.removeUpdates(WatchStartLocListener);
			mLocMwatchStart = null;
		}
 
		if (mLocMGetCurrentPosition != null)
		{
			mLocMGetCurrentPosition.removeUpdates(GetCurrentPositionListener);
			mLocMGetCurrentPosition = null;
		}
		if (mGetCurrentPositionLoc != null)
		{
			mGetCurrentPositionLoc = null;
		}
		
		if (mHeading != null)
		{
			if(Compass.mSensorManager != null)
			{
				mHeading.Stop();
				mHeading = null;
			}
		}
		
		if(position != null)
		{
			position = null;
		}
	}

	/**
	 * Called from onLocationChanged, and each call replaces the previously cached fix.
	 */
	public synchronized void successWatchStart(Location loc, String sourcetype)
	{
		mLocationWatchStartLoc = loc;
		mSourcestypeWatchStart = sourcetype;
	}
	
	public synchronized void successGetCurrentPosition(Location loc, String sourcetype)
	{
		mGetCurrentPositionLoc = loc;
		mSourcestypeGetCurrentPosition = sourcetype;
	}

	/**
	 * Maps OUT_OF_SERVICE (0) and TEMPORARILY_UNAVAILABLE (1) to 4001, 2 to 4003 and 3 to 4002.
	 * Any other code sends errorcode 0 with an empty message.
	 */
	public void errorevent(String provider ,int code)
	{
		JSONObject parmeObj = new JSONObject();
		String errorMsg = "";
		int errorCode = 0;
		try 
		{
			switch (code) 
			{
			case LocationProvider.OUT_OF_SERVICE:
				errorCode = 4001;
				errorMsg = "Position unavailable";
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				errorCode = 4001;
				errorMsg = "Position unavailable";
				break;
			case 2:
				errorCode = 4003;
				errorMsg = "Device provider disable";
				break;
			case 3:
				errorCode = 4002;
				errorMsg = "Time out";
				break;
			default:
				break;
			}
			parmeObj.put("errorcode", errorCode);
			parmeObj.put("errormsg", errorMsg);
			Native.SendDeviceEvent(getObjectId(), "_onrecverror", parmeObj.toString());		
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	LocationListener WatchStartLocListener = new LocationListener()
	{
 
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			switch (status) 
			{
			case LocationProvider.OUT_OF_SERVICE:
				errorevent(provider ,status);
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				errorevent(provider ,status);
				break;
			}
		}
		
		@Override
		public void onProviderEnabled(String provider) 
		{
			// Whenever any provider is enabled or disabled, the listener is registered again for
			// every currently enabled provider.
			List<String> chanheProvider = mLocMwatchStart.getProviders(true) ;
			
			Log.d("CM"," chanheProvider provider : " + chanheProvider.size());
			
			for(String prov : chanheProvider)
			{
				mLocMwatchStart.requestLocationUpdates(prov , 0, 0, WatchStartLocListener);
			}
			
			
		}
		
		@Override
		public void onProviderDisabled(String provider) 
		{
			List<String> chanheProvider = mLocMwatchStart.getProviders(true) ;
			
			Log.d("CM"," chanheProvider provider : " + chanheProvider.size());
			
			for(String prov : chanheProvider)
			{
				mLocMwatchStart.requestLocationUpdates(prov , 0, 0, WatchStartLocListener);
			}
		}
		
		@Override
		public void onLocationChanged(Location location) 
		{
			// Only the "network" provider maps to "2". GPS and every other provider map to "1".
			if(location.getProvider().equals("network"))
			{
				mSourcestypeWatchStart = "2";
			}
			else
			{
				mSourcestypeWatchStart = "1";
			}
			successWatchStart(location, mSourcestypeWatchStart);
		}
	};
	
	/**
	 * While a one-shot request is pending, status changes report 4001 errors, and provider enable
	 * and disable events are ignored.
	 */
	LocationListener GetCurrentPositionListener = new LocationListener()
	{
 
		@Override
		public void onStatusChanged(String provider, int status,Bundle extras) 
		{
			switch (status) 
			{
				case LocationProvider.OUT_OF_SERVICE:
					errorevent(provider , status);
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					errorevent(provider , status);
					break;
			}
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onLocationChanged(Location location) 
		{
			if(location.getProvider().equals("network"))
			{
				mSourcestypeGetCurrentPosition = "2";
			}
			else
			{
				mSourcestypeGetCurrentPosition = "1";
			}
			successGetCurrentPosition(location, mSourcestypeGetCurrentPosition);
		}
	};
	
}
