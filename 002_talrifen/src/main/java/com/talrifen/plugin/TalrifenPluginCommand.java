package com.talrifen.plugin;

import org.json.JSONObject;

import com.talrifen.permission.TalrifenPermissnionManager;
import com.talrifen.util.Log;

/**
 * One plugin method call, run on the plugin manager's worker thread. A plugin whose permissions
 * are missing has them requested first; the permission manager runs the method once granted.
 */
public class TalrifenPluginCommand {
	private static final String LOG_TAG = "TalrifenPluginCommand";

	private TalrifenPlugin plugin;
	private String method;
	private JSONObject parameters;

	public TalrifenPluginCommand(TalrifenPlugin plugin, String method, JSONObject parameters) {
		this.plugin = plugin;
		this.method = method;
		this.parameters = parameters;
	}

	public void execute() {
		if (plugin == null) {
			return;
		}
		try {
			TalrifenPermissnionManager npm = TalrifenPermissnionManager.getInstance();
			if (npm == null || npm.checkPluginPermission(plugin)) {
				plugin.execute(method, parameters);
			} else {
				npm.requestPluginPermission(plugin, method, parameters);
			}
		} catch (RuntimeException e) {
			// The worker thread must outlive a failing plugin method.
			Log.e(LOG_TAG, "plugin(" + plugin.getObjectId() + ") " + method + " failed.", e);
		}
	}

	public void release() {
		plugin = null;
		method = null;
		parameters = null;
	}
}
