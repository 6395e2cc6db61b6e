package com.talrifen.permission;

import org.json.JSONObject;

/** Runs a plugin method again once the permissions it asked for are granted. */
public interface TalrifenPermissionListener {
	void onPermissionGranted(JSONObject paramObject);
}
