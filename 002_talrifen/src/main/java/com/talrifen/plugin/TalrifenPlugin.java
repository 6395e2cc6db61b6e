/*
 * Abstract base for plugins that records an object id, a plugin name and the plugin manager
 * singleton at construction, and collects the permission strings that subclasses register. When
 * permission is granted, the JSON payload's "method" entry is dispatched to the subclass's
 * execute. Results are sent back through the manager with this plugin as the source. Subclasses
 * supply init, release and execute.
 */
package com.talrifen.plugin;

import android.os.Environment;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TalrifenPlugin implements TalrifenIPlugin, TalrifenPermissionListener {
	/**
	 * Fixed at construction; no setter is shown.
	 */
	private String objectId;
	private String pluginName;
	/**
	 * Taken from the manager singleton once, so later callbacks and path lookups all go through
	 * that one instance.
	 */
	private TalrifenPluginManager manager;

	/**
	 * Appended to by addPermission, with no check for duplicates.
	 */
	private List<String> permissions;
	
	public TalrifenPlugin(String objectId) {
		this.objectId = objectId;
		manager = TalrifenPluginManager.getInstance();
		// Defaults to the simple class name, so a subclass named FooPlugin reports "FooPlugin"
		// unless it calls setPluginName.
		pluginName = this.getClass().getSimpleName();
		
		permissions = new ArrayList<String>();
	}
	
	@Override
	public String getObjectId() {
		return objectId;
	}

	@Override
	public String getPluginName() {
		return pluginName;
	}

	@Override
	public boolean isView() {
		return false;
	}
	
	public void addPermission(String permission) {
		permissions.add(permission);
	}

	public String[] getPermissions() {
		// Builds a fresh array on every call, so changing it leaves the list alone.
		return permissions.toArray(new String[permissions.size()]);
	}
	
	protected void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public abstract void init(JSONObject wParam);
	public abstract void release(JSONObject wParam);
	public abstract void execute(String method, JSONObject wParam);
	
	// TalrifenPermissionListener implements
	@Override
	public void onPermissionGranted(JSONObject wParam) {
		try {
			// If the payload has no "method" entry, getString throws JSONException; the catch only
			// prints it, so execute is never reached.
			String method = wParam.getString("method");
			execute(method, wParam);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public List<String> requiredPermissions() {
		// Returns the list field itself, not a copy, so any change made through it also changes
		// what getPermissions reports.
		return permissions;
	}

	protected TalrifenPluginManager getManager() {
		return manager;
	}

	protected void callback(String callbackId, JSONObject data) {
		// The JSON object is serialized here; the manager only receives strings.
		manager.callback(this, callbackId, data.toString());
	}

	protected void callback(String callbackId, String data) {
		manager.callback(this, callbackId, data);
	}
	
/**
 * "1" and "3" give the app files directory plus "/TALRIFEN/". "2" gives the external storage root
 * with a trailing slash, but only while it is mounted. Any other code, or unmounted storage,
 * yields the empty string. A null argument throws NullPointerException.
 */
protected String getEnvironmentPath(String EnvironmentPath) {
	String environment_path = "";
	
	if(EnvironmentPath.equals("1") || EnvironmentPath.equals("3")) {
		environment_path= manager.getActivity().getFilesDir()+ "/TALRIFEN/";
		Log.d("Tobe","1 or 3: " + environment_path);
	} else if(EnvironmentPath.equals("2")) {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			environment_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
			Log.d("Tobe","2 : "+environment_path);
		} else {	
			Log.d("Tobe","외장 sdcard 가 마운트되지 않았습니다.    : ");
		}
	} 	
	 	 
	return environment_path;
} 
	
	
}
