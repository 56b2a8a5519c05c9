// Stand-in for the Fabric SDK (io.fabric.sdk.android) in this project, written from the project's callers.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the kits the application starts with. Call with() once, from Application.onCreate;
 * until then getKit returns null.
 */
public class Fabric {
    private static final String LOG_TAG = "Fabric";

    private static final Map<Class<? extends Kit>, Kit> sKits = new HashMap<>();
    private static Fabric sInstance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            sKits.put(kit.getClass(), kit);
            Log.i(LOG_TAG, "kit started: " + kit.getClass().getSimpleName() + " in " + context.getPackageName());
        }
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }

    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        return kitClass.cast(sKits.get(kitClass));
    }
}
