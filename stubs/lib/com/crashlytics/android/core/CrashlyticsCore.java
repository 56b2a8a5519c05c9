// Stand-in for Crashlytics (com.crashlytics.android.core) in this project, written from the project's callers.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Crash reporter that writes to the log instead of a server. The keys set with setString are
 * attached to every exception logged afterwards.
 */
public class CrashlyticsCore {
    private static final String LOG_TAG = "Crashlytics";

    private final Map<String, String> mKeys = new LinkedHashMap<>();

    public synchronized void setString(String key, String value) {
        mKeys.put(key, value);
        Log.i(LOG_TAG, "key " + key + " = " + value);
    }

    public void log(String msg) {
        Log.i(LOG_TAG, msg);
    }

    public synchronized void logException(Throwable throwable) {
        Log.w(LOG_TAG, "non-fatal, keys " + mKeys, throwable);
    }
}
