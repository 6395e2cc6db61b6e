package com.talrifen.view;

public class TalrifenWindowException extends Exception {

	public TalrifenWindowException(String message) {
		super(message);
	}

	public TalrifenWindowException(Throwable cause) {
		super(cause);
	}
}
