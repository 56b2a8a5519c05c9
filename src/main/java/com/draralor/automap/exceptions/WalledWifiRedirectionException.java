package com.draralor.automap.exceptions;

/**
 * Subtype of NoConnectionException, so any handler that catches that type also catches this one.
 * Each constructor passes its message or cause straight up.
 */
public class WalledWifiRedirectionException extends NoConnectionException {

	public WalledWifiRedirectionException() {
		super();
	}

	public WalledWifiRedirectionException(String detailMessage) {
		super(detailMessage);
	}

	public WalledWifiRedirectionException(Throwable throwable) {
		super(throwable);
	}
}
