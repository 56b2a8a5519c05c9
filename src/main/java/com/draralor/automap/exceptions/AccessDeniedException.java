package com.draralor.automap.exceptions;

/**
 * The server refused access (403). Checked exception, so every caller must catch or declare it.
 */
public class AccessDeniedException extends Exception {

	public AccessDeniedException() {
		super();
	}

	public AccessDeniedException(String detailMessage) {
		super(detailMessage);
	}

	public AccessDeniedException(Throwable throwable) {
		super(throwable);
	}
}
