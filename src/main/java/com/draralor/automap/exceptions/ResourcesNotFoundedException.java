package com.draralor.automap.exceptions;

/**
 * The requested resource does not exist on the server (404). Checked exception, so every caller must catch or declare it.
 */
public class ResourcesNotFoundedException extends Exception {

	public ResourcesNotFoundedException() {
		super();
	}

	public ResourcesNotFoundedException(String detailMessage) {
		super(detailMessage);
	}

	public ResourcesNotFoundedException(Throwable throwable) {
		super(throwable);
	}
}
