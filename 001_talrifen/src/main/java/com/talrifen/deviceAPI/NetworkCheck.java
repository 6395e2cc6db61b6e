/*
 * Reports network status to the native layer as JSON events through two paths. One is a one-shot
 * reachability probe that issues an HTTP GET on its own thread; the other is a periodic watch that
 * samples mobile and Wi-Fi connectivity on a Timer. Both paths report success as "_onrecvsuccess"
 * with an availabletype and a timestamp, and the probe reports failure through errorSend.
 * watchStart, watchStop and release share the timer field, so restarting or releasing the plugin
 * cancels any running watch.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrifen.Native;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCheck extends TalrifenPlugin
{

	/**
	 * isReachable sets this before starting the probe thread, which reads it in isWifiActive.
	 */
	private ConnectivityManager sockMan;
	public Timer timer = null;
	public NetworkCheck(String paramString)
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
		watchStop(); 
	}

	@Override
	public void execute(String method, JSONObject paramObject) 
	{
		if (method.equals("isReachable"))
		{
			String uri = "";
			try
			{
				JSONObject params = paramObject.getJSONObject("params");
				uri = params.getString("url");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			isReachable(uri);
		}
		else if (method.equals("watchStart"))
		{
			String time = "";
			try 
			{
				JSONObject params = paramObject.getJSONObject("params");
				// The "target" key carries the watch interval in milliseconds.
				time = params.getString("target");
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
			watchStart(time);
		}
		else if (method.equals("watchStop"))
		{
			watchStop();
		}
	}
	
	private  static String LOG_TAG = "NetworkCheck"; 
	
	private void isReachable(String uri)
	{
		Log.w(LOG_TAG, "uri:" + uri);
		sockMan = (ConnectivityManager)this.getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	
		// Callrun is started as its own thread so the connection runs off the main thread.
		new Callrun(uri).start();
	}
	

	private class Callrun extends Thread 
	{
		private String uri = "";
		public Callrun(String uri)
		{
			this.uri = uri;
		}
		
		public void run()
		{	
			JSONObject paramObj = new JSONObject(); 
			
			String uri_temp = "";
			if(!uri.startsWith("http://") && !uri.startsWith("https://"))
			{
				uri_temp = "http://"+uri;
			}
			else
			{
				uri_temp = uri;
			}
			HttpURLConnection conn = null;
			try
			{
				URL fileUrl = new URL(uri_temp);
				conn = (HttpURLConnection) fileUrl.openConnection();
				conn.setRequestMethod("GET");
				// A failed connect, a timeout or any other exception ends in the catch block,
				// which reports error 6001.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(8000);
				conn.connect();
				int responsecode = conn.getResponseCode();	
			
				try 
				{
					paramObj.put("timestamp", System.currentTimeMillis());
					// The host was reached, so availabletype here is only 2 for Wi-Fi or 1 for
					// anything else, never 0.
					if(isWifiActive())
					{
						paramObj.put("availabletype", 2);
					}
					else
					{
						paramObj.put("availabletype", 1);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Only an HTTP 200 response counts as reachable; every other status is reported as
				// 6001.
				if(responsecode == 200)
				{
					Native.SendDeviceEvent(getObjectId(), "_onrecvsuccess",paramObj.toString());
				}
				else
				{
					errorSend("6001","Not Reachable");
				}
			
			}
			catch (Exception e)
			{
				errorSend("6001","Not Reachable");
			}
			finally
			{
				if(conn != null)
			    	conn.disconnect();
			}
			super.run();
		}
	}
	
	
	
   public boolean isWifiActive()
	{
	    NetworkInfo info;
	    // With no active network, info is null and the method returns false. Otherwise it compares
	    // the type name with "WIFI".
	    info = sockMan.getActiveNetworkInfo();

	    if(info != null)
	    {
	      String type = info.getTypeName();
	      return type.equals("WIFI");
	    }
	    return false;
	}
	
   public void watchStart(String strTime) 
	{
		// Stopping first keeps a single timer running. A cancelled Timer cannot schedule new
		// tasks, so a fresh one is created.
		watchStop();
		// strTime must be a positive integer string, because Integer.valueOf and the Timer period
		// reject anything else.
		int nTime =  Integer.valueOf(strTime);
		if(timer == null)
		{
			timer = new Timer();
		}
		timer.schedule(new TimerTask()
		{
	      		@Override
	        	public void run() 
	        	{
	      			NetworkChecking();
	        	}
	      }, 0, nTime);
	}
	
	public void watchStop()
	{
		if(timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	/**
	 * Runs on the timer thread at each interval. Wi-Fi overrides mobile, so a device with both
	 * connected reports 2, and one with neither reports 0.
	 */
	public void NetworkChecking()
	{
		int state = 0;
		
		ConnectivityManager manager = (ConnectivityManager)getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
		boolean isMobile = null != networkInfo ? networkInfo.isConnected() : false;
		
		networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
		boolean isWifi= null != networkInfo ? networkInfo.isConnected() : false;
		
		if(isMobile)
		{
			state = 1;
		}
		
		if(isWifi)
		{
			state = 2;
		}

		if(!isMobile && !isWifi)
		{
			state = 0;
		}
		
		JSONObject paramObj = new JSONObject();
		try
		{
			paramObj.put("availabletype", state);
			paramObj.put("timestamp", System.currentTimeMillis());
			Native.SendDeviceEvent(getObjectId(), "_onrecvsuccess",paramObj.toString());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		}
	
	  public void errorSend(String errcode , String msg)
	   {
		   JSONObject paramsObj = new JSONObject();
		   try
		   {
			   paramsObj.putOpt("errorcode",errcode);
			   paramsObj.putOpt("errormsg",msg); 
		   } catch (JSONException e)
		   { 
			   e.printStackTrace();
		   } 
		   Native.SendDeviceEvent(this.getObjectId(),"_onrecverror",paramsObj.toString());
	   }
}
