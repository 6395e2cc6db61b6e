package com.talrifen.plugin;

public class TalrifenPluginException extends Exception {

	public TalrifenPluginException(String message) {
		super(message);
	}

	public TalrifenPluginException(Throwable cause) {
		super(cause);
	}
}
