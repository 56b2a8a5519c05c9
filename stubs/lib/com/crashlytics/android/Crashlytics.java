// Stand-in for Crashlytics (com.crashlytics.android) in this project, written from the project's callers.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * The static calls work without Fabric.with; every instance shares the same core, so keys set
 * through Fabric.getKit(Crashlytics.class).core show up with the static logException too.
 */
public class Crashlytics extends Kit {
    private static final CrashlyticsCore sCore = new CrashlyticsCore();

    public final CrashlyticsCore core = sCore;

    public static void logException(Throwable throwable) {
        sCore.logException(throwable);
    }

    public static void log(String msg) {
        sCore.log(msg);
    }

    public static void setString(String key, String value) {
        sCore.setString(key, value);
    }
}
