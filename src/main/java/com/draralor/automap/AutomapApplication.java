package com.draralor.automap;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;
import com.example.releasenotesdownloader.redmine.Rest;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.fabric.sdk.android.Fabric;

public class AutomapApplication extends Application {
    private static final String LOG_TAG = AutomapApplication.class.getSimpleName();

    /**
     * Root folder of the app's data on external storage; each server has a subfolder there.
     */
    public static final String ROOT_FOLDER_PATH = Environment.getExternalStorageDirectory().getPath() + "/Automap";

    /**
     * True from the start of the process until StartActivity clears it. An activity created while
     * it is still true was restored by the system into a new process, without the login that
     * StartActivity runs, and sends the user back there (see BaseActivity).
     */
    public static boolean RECREATED_WITH_PROCESS = true;

    private static AutomapApplication sInstance;

    private RefWatcher mRefWatcher;

    public static Context get() {
        return sInstance;
    }

    public static RefWatcher getRefWatcher(Context context) {
        return ((AutomapApplication) context.getApplicationContext()).mRefWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        RECREATED_WITH_PROCESS = true;

        Fabric.with(this, new Crashlytics());
        mRefWatcher = LeakCanary.install(this);

        Prefs.setContext(this);
        ProfilePrefs.setContext(this);
        // Must come before the first StoreManager.getInstance(), which builds the registered stores.
        StoreManager.registerAllStores();

        Rest.init(this);
    }
}
