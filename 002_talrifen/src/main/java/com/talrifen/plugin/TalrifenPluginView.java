package com.talrifen.plugin;

import com.talrifen.util.ImageDescription;

/** A plugin that is an Android view placed over a native element. */
public interface TalrifenPluginView extends TalrifenIPlugin {
	void init();

	void release();

	void setPluginName(String pluginName);

	void setObjectId(String objectId);

	void setHandle(long handle, long parentHandle);

	long getHandle();

	long getParentHandle();

	boolean isVisible() throws TalrifenPluginException;

	void show() throws TalrifenPluginException;

	void hide() throws TalrifenPluginException;

	void setVisible(boolean visible) throws TalrifenPluginException;

	void setEnable(boolean enable) throws TalrifenPluginException;

	void updatePosition() throws TalrifenPluginException;

	String getProperty(String name) throws TalrifenPluginException;

	void setProperty(String name, String value) throws TalrifenPluginException;

	String callMethod(String name, String args) throws TalrifenPluginException;

	void beginBitmapDrawing() throws TalrifenPluginException;

	void endBitmapDrawing() throws TalrifenPluginException;

	ImageDescription getBitmap() throws TalrifenPluginException;
}
