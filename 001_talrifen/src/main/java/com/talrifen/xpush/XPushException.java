/*
 * Checked exception for the push client; its five constructors pass their arguments unchanged to
 * the matching Exception constructor, and XPushMessageHandler.message declares it.
 */
package com.talrifen.xpush;

public class XPushException 
	extends Exception {
	
	public XPushException() {
		super();
	}

    public XPushException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

    public XPushException(String message, Throwable cause) {
    	super(message, cause);
    }

    public XPushException(String message) {
        super(message);
    }

    public XPushException(Throwable cause) {
        super(cause);
    }
	
    
}
