package com.draralor.automap.exceptions;

import com.crashlytics.android.Crashlytics;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default before.
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler mPrevious;

	public MyUncaughtExceptionHandler() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Installed again on every map creation: take over the handler it wrapped, so an exception
		// is logged once.
		if (current instanceof MyUncaughtExceptionHandler) {
			current = ((MyUncaughtExceptionHandler) current).mPrevious;
		}
		mPrevious = current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Crashlytics.logException(throwable);
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, throwable);
		}
	}
}
