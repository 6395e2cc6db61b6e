/*
 * Contract for plugin objects: name, instance id, view flag, required permissions.
 */
package com.talrifen.plugin;

import java.util.List;

public interface TalrifenIPlugin {
	String getPluginName();
	String getObjectId();
	boolean isView();
	List<String> requiredPermissions();
}
