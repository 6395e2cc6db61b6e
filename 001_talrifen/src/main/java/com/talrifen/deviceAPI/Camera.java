/*
 * Forwards picture-taking and album requests to a CameraManager after a permission check. init
 * builds the CameraManager from the host activity and object id, so it must run before execute.
 * The permission flow matches the other plugins: execute either asks for permissions or runs
 * execute_internal, and onPermissionGranted re-reads the method from the JSON. "takePicture" calls
 * callCamera and "open" calls callAlbum, passing the parameter strings unchanged.
 */
package com.talrifen.deviceAPI;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissnionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Camera extends TalrifenPlugin implements TalrifenPermissionListener{
	
	private static final String LOG_TAG = "Camera";
	private CameraManager cameraManager;
	public String m_strId;

	public Camera(String objectId)
	{
		super(objectId);
	}
	@Override
	public void init(JSONObject paramObject) {
		
		Log.e(LOG_TAG, "Camera Class Init!!!!");
		// The CameraManager receives the object id so it can address events back to this plugin.
		cameraManager = new CameraManager(getManager().getActivity() , getObjectId());
	}

	@Override
	public void release(JSONObject paramObject) {
		
	}

	@Override
	public void execute(String method, JSONObject paramObject) {
		TalrifenPermissnionManager npm = TalrifenPermissnionManager.getInstance();
		// Registering the target first lets onPermissionGranted resume this request after the user
		// grants access.
		npm.setTargetPlugin(this, paramObject); 
		if(!npm.hasPermissions()) {
			npm.permissionrunUiThread();
		}
		else {
			execute_internal(method ,paramObject);
		}
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		try {
			String method = paramObject.getString("method");
			execute_internal(method ,paramObject);
		} catch (JSONException e) {

		}
	}

	private void execute_internal(String method, JSONObject paramObject){
		if(method.equals("takePicture")) {

			String quality = "";
			String width = "";
			String height = "";
			String encodungType = "";
			String getType = "";
			boolean useGallery = true;

			// Unlike AccelListener, a parse error does not return. callCamera still runs with
			// whatever was read. For example, a missing "height" leaves height, encodingType and
			// gettype as "" and usegallery as true.
			try {
				JSONObject params = paramObject.getJSONObject("params");

				quality = params.getString("quality");
				width = params.getString("width");
				height = params.getString("height");
				encodungType = params.getString("encodingType");
				getType = params.getString("gettype");
				useGallery =params.getBoolean("usegallery");

			}catch (JSONException e) {
				Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
			}
			cameraManager.callCamera(quality, width, height, encodungType, getType , useGallery);
		} else if (method.equals("open")) {

			String quality = "";
			String width = "";
			String height = "";
			String encodungType = "";
			String getType = "";

			// Same parameters as takePicture except "usegallery". A parse error again falls
			// through to callAlbum with the values read so far.
			try {
				JSONObject params = paramObject.getJSONObject("params");

				quality = params.getString("quality");
				width = params.getString("width");
				height = params.getString("height");
				encodungType = params.getString("encodingType");
				getType = params.getString("gettype");

			}catch (JSONException e) {
				Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
			}
			cameraManager.callAlbum(quality, width, height, encodungType, getType);
		}
	}
}
