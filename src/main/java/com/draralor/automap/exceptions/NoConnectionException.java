package com.draralor.automap.exceptions;

/**
 * No network connection. Checked exception, so every caller must catch or declare it.
 */
public class NoConnectionException extends Exception {

	public NoConnectionException() {
		super();
	}

	public NoConnectionException(String detailMessage) {
		super(detailMessage);
	}

	public NoConnectionException(Throwable throwable) {
		super(throwable);
	}
}
