/*
 * Parses a JSON command string and routes it by its "div" and "method" fields. When the
 * TalrifenPluginManager singleton knows the div, "constructor" creates and initializes a plugin
 * object under the given id, and "destroy" releases and unregisters it. Any other method runs on
 * the object found by id; if there is none, the Call, Browser and Sound divs fall back to a fresh
 * handler. The "Update" div handles only "enableAutoUpdate", which sets a flag through
 * FirstExecution using the stored context.
 */
package com.talrifen.plugin;

import android.content.Context;

import com.talrifen.deviceAPI.AudioHandler;
import com.talrifen.deviceAPI.Browser;
import com.talrifen.deviceAPI.Call;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {
    
	private static String LOG_TAG = "JavaScriptInterface"; 
		
    private Context context;

	/** Constructor */ 
    public JavaScriptInterface(Context c) {
        this.context = c;        
    }
    
    public void exec(String param) throws JSONException, IOException {
    	// Malformed JSON throws JSONException out of exec; only missing keys are caught below.
    	JSONObject jsonObj = new JSONObject(param);
    	// Every key after the first missing one keeps its "" default, because getString throws and
    	// skips the rest.
    	String id = "", div = "", method = "";
    	param = null;
		try {
			id = jsonObj.getString("id");
			div = jsonObj.getString("div");
			method = jsonObj.getString("method");
		} catch (JSONException e) {
			Log.i(LOG_TAG,"div/method parsing error" + "[" + e.toString() + "]" + e);
		}
    	
    	TalrifenPluginManager pm = TalrifenPluginManager.getInstance();
    	if (pm.containsPlugin(div)) {
    		if (method.equals("constructor")  ) {
    			try {
    		    	TalrifenPlugin pluginObject = pm.newPluginObject(div, id);
    		    	// The whole command object, including id, div and method, is passed to init.
    		    	pluginObject.init(jsonObj);
    			} catch (TalrifenPluginException e) {
    				Log.e(LOG_TAG, "Failed create PO[" + id + "@" + div + "]" + e);
    			}
    		} else if ( method.equals("destroy") ){
    			TalrifenPlugin pluginObject = pm.getPluginObject(id);
    	    	if (pluginObject != null) {
    	    		// Release gets the same command object, and the id is unregistered only when
    	    		// an object was found.
    	    		pluginObject.release(jsonObj);
    				pm.removePluginObject(id);
    	    	} else {
    	    		Log.w(LOG_TAG, "Not found PO[" + id + "@" + div + "]");
    	    	}
    	    	Log.e(LOG_TAG, "Hash Map Destroy!!!!!!");
    		} else	{
    			TalrifenPlugin pluginObject = pm.getPluginObject(id);
    	    	if (pluginObject != null) {
    	    		try {
    	    			pm.execute(pluginObject, method, jsonObj);
    	    		} catch (TalrifenPluginException e) {
    	    			e.printStackTrace();
    	    		}
    	    	}
    	    	else {
    	    		if(div.equals("Call"))
    	    		{
    	    			// Each fallback builds a new handler for every command, so no handler
    	    			// state carries over between calls.
    	    			Call call = new Call();
    	    		    call.execute(method, jsonObj);
    	    		}
    	    		else if(div.equals("Browser"))
    	    		{
    	    			Browser browser = new Browser();
    	    			browser.execute(method, jsonObj);
    	    		}
    	    		else if(div.equals("Sound")){
    	    			AudioHandler audiohanler = new AudioHandler();
    	    			audiohanler.init(null);
    	    			audiohanler.execute(method, jsonObj);
    	    		}
    	    		else
    	    			Log.w(LOG_TAG, "Not found PO[" + id + "@" + div + "]");
    	    	}
    		}
    		
    	}
    	else if(div.equals("Update"))
    	{
    		if(method.equals("enableAutoUpdate"))
    		{
    			FirstExecution fe = new FirstExecution(context);
    			fe.setFirstExe_enableAutoUpdate(true);
    		}
    		else
    		{
    			Log.w(LOG_TAG, "Not found PO[" + id + "@" + div + "]");
    		}
    	}
    	else
    	{
    		Log.e(LOG_TAG, "NOT MATCH DIV!!!!!");
    	}
    }
}
