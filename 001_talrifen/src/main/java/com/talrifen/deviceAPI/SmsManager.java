/*
 * Plugin that exposes SmsHandler operations by method name. init creates the handler and registers
 * its airplane-mode receiver for "android.intent.action.SERVICE_STATE" unless the device model is
 * on a deny list, and release unregisters it. execute answers unsupported models with error 2002.
 * Otherwise, it dispatches at once when TalrifenPermissnionManager reports the permissions as
 * held, or asks that manager to request them; onPermissionGranted then dispatches using the
 * "method" key of the JSON it receives.
 */
package com.talrifen.deviceAPI;

import android.content.IntentFilter;
import android.os.Build;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissnionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsManager extends TalrifenPlugin implements TalrifenPermissionListener{

	private static final String LOG_TAG = "SmsManager";

	private SmsHandler smsHandler;
	
	/**
	 * Set in init. Before init the value is "", which starts with neither listed prefix, so
	 * isSupportDevice returns true.
	 */
	private String m_strModelNumber = "";

	public SmsManager(String objectId) {
		super(objectId);
	}

	@Override
	public void init(JSONObject paramObject)
	{
		m_strModelNumber = Build.MODEL;
		if(isSupportDevice()) {
			smsHandler = new SmsHandler(getObjectId(), getManager().getActivity());
			IntentFilter intentFilter = new IntentFilter("android.intent.action.SERVICE_STATE");
			getManager().getActivity().registerReceiver(smsHandler.airPlaneModeDetectionReceiver, intentFilter);
		}
	}

	@Override
	public void release(JSONObject paramObject)
	{
		if(isSupportDevice()) {
			getManager().getActivity().unregisterReceiver(smsHandler.airPlaneModeDetectionReceiver);
		}
	}

	@Override
	public void execute(String method, JSONObject paramObject)
	{
		if(isSupportDevice() == false) {
			noSupportDevice(this.getObjectId());
			return;
		}	
		
		TalrifenPermissnionManager npm = TalrifenPermissnionManager.getInstance();
		// Registers this plugin and its parameters as the target before checking, so the
		// permission flow has them to call back with.
		npm.setTargetPlugin(this, paramObject);
		if(!npm.hasPermissions()) {
			npm.permissionrunUiThread();
		} else {
			execute_internal(method, paramObject);
		}
	}
	
	@Override 
	public void onPermissionGranted(JSONObject paramObject) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		try {
			String method = paramObject.getString("method");
			execute_internal(method, paramObject);
		} catch (JSONException e) {
			
		}
	}

	/**
	 * Unknown method names are ignored. sendMessage expects params {"number", "msg"} and
	 * deleteMessage expects params {"id"}; a parse failure is only logged and sends no event.
	 */
	private void execute_internal(String method, JSONObject paramObject) {
		if (method.equals("recvStart")) {
			smsHandler.recvStart();
		} else if (method.equals("recvStop")) {
			smsHandler.recvStop();
		} else if (method.equals("readMessageList")) {
			smsHandler.smsList();
		} else if (method.equals("sendMessage")) {
			String phoneNumber = null;
			String msg = null;
			JSONObject params = null;

			try {
				params = paramObject.getJSONObject("params");
				phoneNumber = params.getString("number");
				msg = params.getString("msg");
				smsHandler.sendSMS(phoneNumber, msg);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
				// invalid params
			}
		} else if (method.equals("deleteMessage")) {
			int indexId = -1;
			JSONObject params = null;
			try {
				params = paramObject.getJSONObject("params");
				// The org.json getInt call also accepts a numeric string, for example "7" becomes
				// 7.
				indexId = params.getInt("id");
				smsHandler.smsDelete(indexId);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
				// invalid params
			}
		}
	}
	
	/**
	 * Matches by prefix, so a model such as "SHW-M380S" is also treated as unsupported.
	 */
	private boolean isSupportDevice() {
		List<String> NotSupportDeviceList = Arrays.asList("SHW-M380", "LG-SU760");
		
		for(String modelNumber :  NotSupportDeviceList) {
			if(m_strModelNumber.startsWith(modelNumber)) {
				return false;
			}
		}
		return true;
	}

	private void noSupportDevice(String id) {
		String errorcode = "2002";
		String errormsg = "The phone does not support.";
		
	  	JSONObject paramsObj = new JSONObject();
	  	try
		{
			paramsObj.putOpt("errorcode", errorcode); 
			paramsObj.putOpt("errormsg", errormsg); 
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "json param create error [" + e.toString() + "]");
		}
  		Native.SendDeviceEvent(id, "_onerror", paramsObj.toString() );
	}

}
