package com.draralor.automap.exceptions;

/**
 * The server's host name cannot be resolved. A kind of NoConnectionException, so the callers that
 * catch only the four API exceptions catch it too.
 */
public class UnknownServerException extends NoConnectionException {

	public UnknownServerException() {
		super();
	}

	public UnknownServerException(String detailMessage) {
		super(detailMessage);
	}

	public UnknownServerException(Throwable throwable) {
		super(throwable);
	}
}
