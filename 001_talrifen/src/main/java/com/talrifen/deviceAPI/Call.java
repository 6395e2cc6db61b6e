/*
 * Places or prepares a phone call. execute registers this plugin and its parameters with the
 * permission manager. If permissions are missing, it starts the request, and onPermissionGranted
 * later reads the method back from the JSON. Otherwise execute_internal runs at once.
 * execute_internal handles only "sendCall", reading "telNo" and "bAuto". sendCall then fires
 * ACTION_CALL or ACTION_DIAL on the UI thread.
 */
package com.talrifen.deviceAPI;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissnionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Call extends TalrifenPlugin implements TalrifenPermissionListener{
	private static String LOG_TAG = "Call";
	
	public Call() {
		super("0");
	}
	
	public Call(String objectId)
	{
		super(objectId);
		// Only this constructor registers CALL_PHONE; the no-argument constructor adds no
		// permission.
		addPermission(android.Manifest.permission.CALL_PHONE);
	}
	
	public void init(JSONObject paramObject) {
	}
	
	public void release(JSONObject paramObject) {
	}
	
	public void execute(String method, JSONObject paramObject){
		TalrifenPermissnionManager npm = TalrifenPermissnionManager.getInstance();
		// The target must be set before the check, so that a later grant calls back into this
		// plugin with the same parameters.
		npm.setTargetPlugin(this, paramObject);
		if(!npm.hasPermissions()){
			npm.permissionrunUiThread();
		} else {
			execute_internal(method, paramObject);
		}
	}
	public void onPermissionGranted(JSONObject paramObject) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		try {
			// A missing "method" key is swallowed and nothing happens.
			String method = paramObject.getString("method");
			execute_internal(method, paramObject);
			
		} catch (JSONException e) {
		}	
	}

	private void execute_internal(String method, JSONObject paramObject){
		
		String number = "";
		boolean auto = false;
		
		try {
			// Any method other than "sendCall" is ignored.
			if(method.equals("sendCall")){
				JSONObject params = paramObject.getJSONObject("params");
				number = params.getString("telNo");
				auto = params.getBoolean("bAuto");

				sendCall(number, auto);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ;
	}
	
	private void sendCall(final String telNo, final boolean auto){
		final Call call = this;
		
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
			// When auto is true, ACTION_CALL starts the call directly. Otherwise ACTION_DIAL opens
			// the dialer with the number filled in.
			if(auto) {
				try {		
	                Intent intent = new Intent(Intent.ACTION_CALL);
	                // Uri.encode escapes characters such as '#', which would otherwise end the
	                // number and start a URI fragment.
	                intent.setData(Uri.parse("tel:" + Uri.encode(telNo)));
	                ((Call)call).getManager().getActivity().startActivity(intent);
				}
				catch (ActivityNotFoundException activityException) {
					Log.d(LOG_TAG, telNo, activityException);
				}
				}
				else {
					try {		
			                Intent intent = new Intent(Intent.ACTION_DIAL);
			                intent.setData(Uri.parse("tel:" + Uri.encode(telNo)));
			                ((Call)call).getManager().getActivity().startActivity(intent);
						}
						catch (ActivityNotFoundException activityException) {
							Log.d(LOG_TAG, telNo, activityException);
						}
				}
		}
	});
}
}
