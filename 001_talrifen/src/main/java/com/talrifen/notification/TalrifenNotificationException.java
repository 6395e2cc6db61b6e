package com.talrifen.notification;

public class TalrifenNotificationException extends Exception {

	public TalrifenNotificationException(String message) {
		super(message);
	}

	public TalrifenNotificationException(Throwable cause) {
		super(cause);
	}
}
