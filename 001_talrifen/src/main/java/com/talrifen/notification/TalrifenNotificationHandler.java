/*
 * Callbacks for errors, token registration, token removal and received messages; all but error may
 * throw TalrifenNotificationException.
 */
package com.talrifen.notification;

public interface TalrifenNotificationHandler {

	public void error(TalrifenNotificationException e);

	public void registered(String regId) throws TalrifenNotificationException;

	public void unregistered(String regId) throws TalrifenNotificationException;

	public void message(TalrifenNotificationMessage message) throws TalrifenNotificationException;
}
