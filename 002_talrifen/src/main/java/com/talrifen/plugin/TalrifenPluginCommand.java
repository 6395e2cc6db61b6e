package com.talrifen.plugin;

import org.json.JSONObject;

import com.talrifen.permission.TalrifenPermissnionManager;

/**
 * One plugin method call, run on the plugin manager's worker thread. A plugin whose permissions
 * are missing has them requested first; the permission manager runs the method once granted.
 */
public class TalrifenPluginCommand {
	private TalrifenPlugin plugin;
	private String method;
	private JSONObject parameters;

	public TalrifenPluginCommand(TalrifenPlugin plugin, String method, JSONObject parameters) {
		this.plugin = plugin;
		this.method = method;
		this.parameters = parameters;
	}

	public void execute() {
		TalrifenPermissnionManager npm = TalrifenPermissnionManager.getInstance();
		if (npm.checkPluginPermission(plugin)) {
			plugin.execute(method, parameters);
		} else {
			npm.requestPluginPermission(plugin, method, parameters);
		}
	}

	public void release() {
		plugin = null;
		method = null;
		parameters = null;
	}
}
