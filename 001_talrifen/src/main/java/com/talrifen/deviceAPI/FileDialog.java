/*
 * Opens a file picker activity on behalf of the host. execute first asks the shared permission
 * manager; if permissions are missing, it requests them and returns, and onPermissionGranted later
 * resumes with a param that must contain "method". execute_internal handles only "open": it parses
 * the arguments and passes them to asyncOpen. asyncOpen resolves a base directory, builds the
 * start path and intent extras, and starts FileDialogActivity on the UI thread. The
 * LOAD/SAVE/MULTILOAD/SELFOLDER constants are also read by the list adapters to choose row styles.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Environment;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissnionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDialog extends TalrifenPlugin implements TalrifenPermissionListener {

	public static int LOAD = 1;
	public static int SAVE = 2;
	public static int MULTILOAD = 3;
	public static int SELFOLDER = 4;
	private static String LOG_TAG = "FileDialog";
	

	public FileDialog(String objectId) {
		super(objectId);
	}
	
	public Activity getActivity(){
		return getManager().getActivity();
	}

	@Override
	public void init(JSONObject param) {
	}

	@Override
	public void release(JSONObject param) {
	}

	@Override
	public void execute(String method, JSONObject param) {
		//permission check
		TalrifenPermissnionManager npm = TalrifenPermissnionManager.getInstance();
		// This plugin and its param are handed to the singleton before the check, so the grant
		// callback can come back to this object.
		npm.setTargetPlugin(this, param);
		if(!npm.hasPermissions()){
			npm.permissionrunUiThread();
			return;
		}else {
			//STORAGE 권한이 취해지면 해당 메소드를 실행한다.
			execute_internal(method, param);	
		}
	}
	
	@Override
	public void onPermissionGranted(JSONObject param) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		try {
			// Unlike execute, this path takes the method name from param itself. A JSONException
			// is swallowed, so nothing runs and no event is sent.
			String method = param.getString("method");
			execute_internal(method, param);
		} catch (JSONException e) {
		}
	}
	
	private void execute_internal(String method, JSONObject param) 
	{		
		String strTitle = "";
		String strFileName = "";
		String filter = "";
		int filterindex = 0;
		// This default is overwritten whenever parsing succeeds, because "EnvironmentPath" is then
		// required.
		int environmentPath = 1; // 1 : getFilesDir, 2 : getExternalStorageDirectory 
		
		// Any method other than "open" is ignored without an event.
		if (method.equals("open")) {
			try{				
				boolean defaultextension = false;
				JSONObject params = param.getJSONObject("params");
				strTitle = params.getString("strTitle");			
				int constOpenMode = params.getInt("constOpenMode");
				String strInitialPath = params.getString("strInitialPath");
				defaultextension = params.getBoolean("defaultextension");
				filter = params.getString("filter");
				filterindex = params.getInt("filterindex");
				strFileName = params.getString("strFileName");
				// All eight keys are required. One missing key throws before asyncOpen, and the
				// error is only logged.
				environmentPath = params.getInt("EnvironmentPath"); 			
												
				asyncOpen(strTitle, constOpenMode, strInitialPath, strFileName, defaultextension, filter, filterindex, environmentPath);
			}catch (JSONException e) {
				Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public TalrifenPluginManager getManager()
	{
		return super.getManager();
	}
	
	public void asyncOpen(String strTitle, int constOpenMode, String strInitialPath, String strFileName, boolean defaultextension, String filter, int filterindex, int environmentPath){
		Log.e(LOG_TAG, "asyncOpen");
		
		// A null or empty filter falls back to a single "All(*.*)|*.*|" entry selected at index 0.
		if(filter == null || filter.equals("")) {
			filter = "All(*.*)|*.*|";
			filterindex = 0;
		}
		
		String resultPath = "";
	 	String _environmentPath = getEnvironmentPath(environmentPath);
	 	// An empty base path means external storage is not mounted. The code sends "_onerror" with
	 	// code 1003 and returns without starting the activity.
	 	if(_environmentPath.equals("")) 
	 	{
			JSONObject jsonObject = new JSONObject();
			try{
				jsonObject.put("errorcode", "1003");
				jsonObject.put("errormsg", "sdcard is not mounted");		
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	 		com.talrifen.Native.SendDeviceEvent(getObjectId(), "_onerror", jsonObject.toString());
			return;
	 	}

	 	// Leading slashes are stripped because the base path already ends in "/". For example,
	 	// base "/d/TALRIFEN/" with initial path "/docs" yields "/d/TALRIFEN/docs/".
	 	if(strFileName.startsWith("/")) {
	 		strFileName = strFileName.substring(1,strFileName.length());
	 	}	 	
	 	
	 	if(strInitialPath != null && strInitialPath.startsWith("/")) {
	 		strInitialPath = strInitialPath.substring(1);
	 	}

	 	resultPath = _environmentPath;
	 	if(strInitialPath != null && !strInitialPath.equals("")) {
	 		resultPath = _environmentPath + strInitialPath + (strInitialPath.endsWith("/") ? "" : "/");
	 	}
		Intent intent = new Intent();

		// For a mode outside 1–4, no "constOpenMode" extra is put. SELFOLDER clears the file name
		// because only a folder is picked.
		if (constOpenMode == LOAD) {
			intent.putExtra("constOpenMode", LOAD);
		}
		else if (constOpenMode == SAVE) {
			intent.putExtra("constOpenMode", SAVE);
		}		
		else if (constOpenMode == MULTILOAD) {
			intent.putExtra("constOpenMode", MULTILOAD);
		}
		else if (constOpenMode == SELFOLDER) {
			strFileName = "";
			intent.putExtra("constOpenMode", SELFOLDER);
		}	
		
		intent.putExtra("filePath", resultPath);
		intent.putExtra("title", strTitle);
		intent.putExtra("defaultextension", defaultextension);
		intent.putExtra("filter", filter);
		intent.putExtra("filterindex", filterindex);
		intent.putExtra("saveFileName", strFileName);

		// Carries this plugin's object id to the activity along with the other extras.
		intent.putExtra("objectid", getObjectId());

		intent.setClass(getManager().getActivity(), FileDialogActivity.class);
		callrunUiThread(intent);		
	}
	
	/**
	 * Returns the app files directory plus "/TALRIFEN/" for 1 or any value other than 2. For 2 it
	 * returns the external storage root with a trailing "/", or "" if storage is not mounted.
	 */
	public String getEnvironmentPath(int environmentPath) 
	{
		String environment_path = "";
		if(environmentPath == 1) {
			environment_path = getManager().getActivity().getFilesDir() + "/TALRIFEN/";
		}
		else if(environmentPath == 2) {
			boolean sdEjected =
			Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
			if (sdEjected) 
			{
				environment_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
			}else {
				return "";
			}
		}
		else {
			environment_path = getManager().getActivity().getFilesDir() + "/TALRIFEN/";
		}
		
		return environment_path;
	}	
	
	
	/**
	 * Extends Thread but is only passed as a Runnable to runOnUiThread, so run executes on the UI
	 * thread and no new thread starts. An ActivityNotFoundException is only logged.
	 */
	private class Callrun extends Thread{
		private Intent intent = null;
		public Callrun(Intent intend)
		{
			this.intent = intend;
		}
		@Override
		public void run() {
			try{
				getManager().getActivity().startActivity(intent);
			} catch (ActivityNotFoundException activityException) {
				Log.d(LOG_TAG, "", activityException);
			}
			// super.run() does nothing here, because this Thread was built without a target
			// Runnable.
			super.run();
			
		}
	}
	
	public void callrunUiThread(Intent intend){
		getManager().getActivity().runOnUiThread(new Callrun(intend));
	}
	
}
