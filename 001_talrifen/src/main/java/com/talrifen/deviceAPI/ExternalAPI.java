/*
 * Lets the host talk to other installed apps through broadcasts whose action is a package name
 * plus ".extAPI". init registers a receiver on this app's own action, and release unregisters it.
 * execute reads the "params" object and hands it to isAccessible or execExtAPI. Both check that
 * the target package is installed and report the result to native code through SendDeviceEvent.
 * execExtAPI then broadcasts the call to the target app and names this app's action as the sender,
 * so replies reach the receiver and go on as "_onrecvdata" events.
 */
package com.talrifen.deviceAPI;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAPI extends TalrifenPlugin {
	private static final String LOG_TAG = "ExternalAPI";
	/**
	 * Makes init and release idempotent. A second init does not register again, and a release
	 * without init does not call unregisterReceiver, which throws for a receiver that was never
	 * registered.
	 */
	private boolean receiverRegistered = false;
	
	public ExternalAPI(String objectId) {
		super(objectId);
	}

	@Override
	public void init(JSONObject param) {		
		if (receiverRegistered) {
			return;
		}
		// For a top package "p" the action is "p.extAPI". execExtAPI sends the same string as
		// "sender", so other apps reply to this action.
		IntentFilter intentFilter = new IntentFilter(getCurPackageName()+".extAPI");
		getManager().getActivity().registerReceiver(receiver, intentFilter);
		receiverRegistered = true;
	}

	@Override
	public void release(JSONObject param) {
		if (receiverRegistered) {
			getManager().getActivity().unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}

	@Override
	public void execute(String method, JSONObject param) {
		try {
			// A missing key throws JSONException, which is only printed, so the caller gets no
			// event at all.
			JSONObject params = param.getJSONObject("params");
			
			if (method.equals("isAccessible")) {
				String appID = params.getString("appID");				
				isAccessible(appID);
			} else if (method.equals("execExtAPI")) {
				String recvID = params.getString("recvID");
				String appID = params.getString("appID");
				String apiname = params.getString("apiname");
				// The inner "params" value is read as a plain string and passed through unparsed.
				String paramValue = params.getString("params");
																
				execExtAPI(recvID, appID, apiname, paramValue);				
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private String getCurPackageName() {
		ActivityManager actMngr = (ActivityManager) getManager().getActivity().getSystemService( Context.ACTIVITY_SERVICE );
		// Takes the package of the top activity in the most recent running task; get(0) assumes at
		// least one task is returned.
		String packName = actMngr.getRunningTasks( 1 ).get( 0 ).topActivity.getPackageName();
		return packName;
	}
	
	/**
	 * Wraps each reply in an "onrecvdata" event with reason "1". If the "recvID" or "recvdata"
	 * extra is absent, getStringExtra returns null and JSONObject.put with null leaves that key
	 * out.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "ExternalAPI receiver RECEIVED!!!!");
			
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("eventid", "onrecvdata");
				jsonObject.put("reason", "1");
				jsonObject.put("recvid", intent.getStringExtra("recvID"));
				jsonObject.put("recvdata", intent.getStringExtra("recvdata"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The event is still sent if a put failed, carrying whatever keys were added before
			// the exception.
			com.talrifen.Native.SendDeviceEvent(getObjectId(), "_onrecvdata", jsonObject.toString());
		}
	};
		
	/**
	 * Scans the installed applications linearly for an exact package-name match and stops at the
	 * first hit; an unknown name gives false.
	 */
	private boolean _isAccessible(String packagename) {
		boolean ret = false;
		PackageManager pm = getManager().getActivity().getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(0);
		Iterator<ApplicationInfo> i = appList.iterator();
		while (i.hasNext()) {
			ApplicationInfo app = i.next();
			if (app.packageName.equals(packagename)) {
				Log.i("HJ", "applist, "+app.packageName+" class name is : "+app.className+"\n uid is : "+app.uid);
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Reports "_onsuccess" with reason "0" and empty recvid/recvdata if the package is installed,
	 * and "_onerror" with code 1601 if not.
	 */
	public void isAccessible(String strApplicationID) {
		boolean ret = _isAccessible(strApplicationID);
		
		JSONObject jsonObject = new JSONObject();
		if (ret) {
			try {
				jsonObject.put("eventid", "onsuccess");
				jsonObject.put("reason", "0");
				jsonObject.put("recvid", "");
				jsonObject.put("recvdata", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			com.talrifen.Native.SendDeviceEvent(getObjectId(), "_onsuccess", jsonObject.toString());
		}
		else {
			try {
				jsonObject.put("eventid", "onerror");
				jsonObject.put("errorcode", "1601");
				jsonObject.put("errormsg", "external module is NOT accessible");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			com.talrifen.Native.SendDeviceEvent(getObjectId(), "_onerror", jsonObject.toString());
		}
	}
	
	public void execExtAPI(String recvID, String appID, String apiname, String params) {
		Log.i("HJ","recvID=>"+recvID);
		Log.i("HJ","appID=>"+appID);
		Log.i("HJ","apiname=>"+apiname);
		Log.i("HJ","params=>"+params);
		
		// Uses the same installed-package check and error event as isAccessible.
		if( !_isAccessible(appID) ) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("eventid", "onerror");
				jsonObject.put("errorcode", "1601");
				jsonObject.put("errormsg", "external module is NOT accessible");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			com.talrifen.Native.SendDeviceEvent(getObjectId(), "_onerror", jsonObject.toString());
		}
		else {
			JSONObject jsonObject = new JSONObject();
			
			try {
				// Reason is "1" here, which tells this success apart from isAccessible's reason
				// "0".
				jsonObject.put("eventid", "onsuccess");
				jsonObject.put("reason", "1");
				jsonObject.put("recvid", "");
				jsonObject.put("recvdata", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// This event is sent before the broadcast, so it means only that the target is
			// installed, not that the target handled the call.
			com.talrifen.Native.SendDeviceEvent(getObjectId(), "_onsuccess", jsonObject.toString());
			
			//외부어플리케이션과 Nexacro와의 억세스 가이드를 외부어플리케이션에 전달 
			Intent callExtAPI = new Intent(appID+".extAPI");
			// Tells the target where to reply; the target is expected to echo recvID so the
			// receiver's "recvid" matches this request.
			callExtAPI.putExtra("sender", getCurPackageName()+".extAPI");
			callExtAPI.putExtra("recvID", recvID);			
			callExtAPI.putExtra("apiname", apiname);
			callExtAPI.putExtra("params", params);
			
			getManager().getActivity().sendBroadcast(callExtAPI);
		}
	}
}
