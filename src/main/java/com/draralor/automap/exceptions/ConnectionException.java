/*
 * Checked exception that carries nothing, a message, or a wrapped cause. Callers must catch it or
 * declare it.
 */
package com.draralor.automap.exceptions;

public class ConnectionException extends Exception {

	public ConnectionException() {
		super();
	}

	public ConnectionException(String detailMessage) {
		super(detailMessage);
	}

	public ConnectionException(Throwable throwable) {
		super(throwable);
	}
}
