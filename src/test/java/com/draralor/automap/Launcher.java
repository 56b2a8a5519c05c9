package com.draralor.automap;

import android.app.Activity;

import com.draralor.automap.activities.StartActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does (README: the start command): the stand-in servers, then
 * StartActivity, following each screen it opens; saves a screenshot of what shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        AppDriver.startServers();
        try {
            AppDriver.grantStorage();
            Activity activity = Robolectric.buildActivity(StartActivity_.class).setup().get();
            AppDriver.waitFor(() -> AppDriver.started(activity) != null || activity.isFinishing());
            Activity shown = AppDriver.started(activity) != null ? AppDriver.follow(activity) : activity;
            System.out.println("Screenshot: " + AppDriver.screenshot(shown, "screenshot"));
        } finally {
            AppDriver.stopServers();
        }
    }
}
