// Stand-in for Answers (com.crashlytics.android.answers) in this project, written from the project's callers.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Analytics that writes each event to the log instead of sending it.
 */
public class Answers extends Kit {
    private static final String LOG_TAG = "Answers";
    private static final Answers sInstance = new Answers();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logCustom(CustomEvent event) {
        Log.i(LOG_TAG, "event " + event);
    }
}
