/*
 * Opens a URL in whatever app handles ACTION_VIEW. execute reads "url" from "params" and hands it
 * to execBrowser, which posts the intent to the UI thread and starts it from the plugin manager's
 * activity. If no app can handle the URL, this is logged at debug level.
 */
package com.talrifen.deviceAPI;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Browser extends TalrifenPlugin{
	private static String LOG_TAG = "Browser";
	public Browser() {
		super("0");
	}
	
	public Browser(String objectId)
	{
		super(objectId);
	}
	
	public void init(JSONObject paramObject) {

	}
	
	public void release(JSONObject paramObject) {
	}
	
	
	public void execute(String method, JSONObject paramObject){
		Log.w(LOG_TAG, "execute");
		String url = "";
		
		try {	
			// A missing "method" key throws here and aborts before the URL is read.
			method = paramObject.getString("method");
			JSONObject params = paramObject.getJSONObject("params");
			
			url = params.getString("url");
			
			execBrowser(url);

		} catch (JSONException e1) {
			e1.printStackTrace();
		} 
		return ;
	}
	
	public void execBrowser(final String url) {
		Log.w(LOG_TAG, "url : " + url);
		// startActivity runs on the UI thread through ThreadUtils.
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Uri uri = Uri.parse(url);					 
					
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					TalrifenPluginManager manager = TalrifenPluginManager.getInstance();
					manager.getActivity().startActivity(intent);
				}
				catch (ActivityNotFoundException anfe) {
					Log.d(LOG_TAG, url, anfe);
				}
			}
		});
	}
}
