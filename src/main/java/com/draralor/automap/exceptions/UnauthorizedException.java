package com.draralor.automap.exceptions;

/**
 * Checked exception that carries nothing, a message, or a wrapped cause, so it must be caught or
 * declared.
 */
public class UnauthorizedException extends Exception {

	public UnauthorizedException() {
		super();
	}

	public UnauthorizedException(String detailMessage) {
		super(detailMessage);
	}

	public UnauthorizedException(Throwable throwable) {
		super(throwable);
	}
}
