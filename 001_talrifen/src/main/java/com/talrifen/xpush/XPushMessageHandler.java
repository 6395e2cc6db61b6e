package com.talrifen.xpush;

import java.util.List;

public interface XPushMessageHandler {

	/**
	 * @param type The message type to notify client
	 * @param records The records to notify
	 */
	public boolean message(String type, List<List<String>> records) throws XPushException;
	/**
	 * Reports a failure as a numeric code plus text; success below follows the same form.
	 */
	public boolean error(int errorCode, String errorMessage);
	public boolean success(int sucessCode, String successMessage);
	
}
