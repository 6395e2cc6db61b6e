/*
 * Abstract base for plugin objects that subclasses complete with init, release and execute.
 * Construction records the object id, takes the manager singleton and names the plugin after its
 * runtime class. A permission grant re-enters execute with the method named in the granted data.
 * Callbacks go back through the manager, tagged with this plugin.
 */
package com.talrifen.plugin;

import android.os.Environment;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class TalrifenPlugin implements TalrifenIPlugin, TalrifenPermissionListener {
	private String pluginName;
	private String objectId;
	private TalrifenPluginManager manager;
	
	/**
	 * Filled by addPermission; requiredPermissions returns this list itself, while getPermissions
	 * returns a new array.
	 */
	private List<String> permissions;
	
	public TalrifenPlugin(String objectId) {
		this.objectId = objectId;
		this.manager = TalrifenPluginManager.getInstance();
		// A subclass named FooPlugin gets the name "FooPlugin" unless it calls setPluginName.
		this.pluginName = this.getClass().getSimpleName();
		
		this.permissions = new ArrayList<String>();
	}
	
	@Override
	public String getObjectId() {
		return objectId;
	}
	
	public String getPluginName() {
		return pluginName;
	}
	public boolean isView() {
		return false;
	}
	
	public void addPermission(String permission) {
		this.permissions.add(permission);
	}
	public String[] getPermissions() {
		return permissions.toArray(new String[permissions.size()]);
	}
	
	protected void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}
	
	abstract public void init(JSONObject param);
	abstract public void release(JSONObject param);
	abstract public void execute(String method, JSONObject param);
	
	@Override
	public void onPermissionGranted(JSONObject data) {
        try {
			String method = data.getString("method");
			execute(method, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public List<String> requiredPermissions() {
		return this.permissions;
	}
	
	protected TalrifenPluginManager getManager() {
		return manager;
	}
	
	protected void callback(String callbackId, JSONObject param) {
		// The JSON result is sent as its string form; the other overload passes an error string
		// unchanged.
		this.manager.callback(this, callbackId, param.toString());
	}
	
	protected void callback(String callbackId, String errorString) {
		this.manager.callback(this, callbackId, errorString);
	}
	
	/**
	 * "1" or "3" gives the app files directory plus "/TALRIFEN/", "2" gives the external storage
	 * root with a trailing slash when mounted, and anything else gives "".
	 */
	protected String getEnvironmentPath(String EnvironmentPath){
		String environment_path ="";
		
		// A null code throws NullPointerException, since equals is called on it.
		if(EnvironmentPath.equals("1") || EnvironmentPath.equals("3")){
			environment_path =  manager.getActivity().getFilesDir()+"/TALRIFEN/";
			Log.d("Tobe", "1 or 3: "+ environment_path);
		}
		else if(EnvironmentPath.equals("2")){
		    // Unmounted storage leaves the result as "", the same as an unknown code.
		    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		    	environment_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		    	Log.d("Tobe", "2 : "+ environment_path);
		    }
			else{
		    	Log.d("Tobe", "외장 sdcard 가 마운트되지 않았습니다.    : ");
		    }			
		}
		return environment_path;
	}
}
