package com.draralor.automap.exceptions;

/**
 * The server gave no usable answer (no response, 5xx). Checked exception, so every caller must catch or declare it.
 */
public class NoHttpResponseException extends Exception {

	public NoHttpResponseException() {
		super();
	}

	public NoHttpResponseException(String detailMessage) {
		super(detailMessage);
	}

	public NoHttpResponseException(Throwable throwable) {
		super(throwable);
	}
}
