package com.talrifen.notification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Login and subscribed topics of one native X-PUSH handle, kept to reconnect it. */
public class XPushTopicInfo {
	private final long xpushHandler;
	private String userId = null;
	private String sessionId = "";
	private String projectId = null;

	/** Message type to message ids, in the order they were added. */
	public Map<String, List<String>> messageTypeMap = new LinkedHashMap<String, List<String>>();

	public XPushTopicInfo(long xpushHandler) {
		this.xpushHandler = xpushHandler;
	}

	public long getXpushHandler() {
		return xpushHandler;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId != null ? sessionId : "";
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void addTopicList(String type, String id) {
		List<String> ids = messageTypeMap.get(type);
		if (ids == null) {
			ids = new ArrayList<String>();
			messageTypeMap.put(type, ids);
		}
		if (!ids.contains(id)) {
			ids.add(id);
		}
	}

	public void delTopicList(String type, String id) {
		List<String> ids = messageTypeMap.get(type);
		if (ids != null) {
			ids.remove(id);
			if (ids.isEmpty()) {
				messageTypeMap.remove(type);
			}
		}
	}

	public void delAllTopicList() {
		messageTypeMap.clear();
	}
}
