package com.talrifen.notification;

import java.util.ArrayList;

/** The native X-PUSH client handles that the engine has registered, one topic record each. */
public class XPushHandler {
	private static XPushHandler instance = null;

	private final ArrayList<XPushTopicInfo> handlerList = new ArrayList<XPushTopicInfo>();

	public static synchronized XPushHandler createInstance() {
		if (instance == null) {
			instance = new XPushHandler();
		}
		return instance;
	}

	public static XPushHandler getInstance() {
		return instance;
	}

	/** The live list; callers remove entries from it and lock on it. */
	public ArrayList<XPushTopicInfo> getHandlerList() {
		return handlerList;
	}

	public void setXpushHandler(long handle) {
		synchronized (handlerList) {
			handlerList.add(new XPushTopicInfo(handle));
		}
	}
}
