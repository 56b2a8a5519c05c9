package com.draralor.automap.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.StartActivity_;
import com.draralor.automap.fragments.MapFragment;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app from its start with the main screen's controller kept, so a test can send the main screen
 * to the background and bring it back as the system does; and what a user sees and taps on the map.
 */
class MapDriver {

    /** Opens the app; logs in on the login screen unless the saved profile logs in by itself. */
    static ActivityController<MainActivity> open(String login, String password) throws Exception {
        AppDriver.grantStorage();
        // Only what this start opens counts (the started activities are kept app-wide).
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity start = Robolectric.buildActivity(StartActivity_.class).setup().get();
        AppDriver.waitFor(() -> AppDriver.started(start) != null);
        Activity from = start;
        if (!AppDriver.started(start).getComponent().getClassName().contains("MainActivity")) {
            Activity loginScreen = AppDriver.follow(start);
            AppDriver.signIn(loginScreen, AppDriver.SERVER, login, password);
            AppDriver.waitFor(() -> AppDriver.started(loginScreen) != null);
            from = loginScreen;
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MapFragment map = main.get().getMapFragment();
        AppDriver.waitFor(() -> map.getCarsRenderer().getClusterMarkers() != null
                && map.mapView.getOverlays().contains(map.getCarsRenderer().getClusterMarkers()));
        AppDriver.waitFor(() -> !AppDriver.server.observedCars().isEmpty());
        return main;
    }

    /** Lets background work finish and time pass for delayed posts and animations. */
    static void settle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static String counters(Activity main) {
        return text(main, R.id.textViewActive) + "/" + text(main, R.id.textViewInactive) + "/" + text(main, R.id.textViewTotal);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The same place, but for rounding to millionths of a degree. */
    static boolean near(GeoPoint a, GeoPoint b) {
        return a.distanceTo(b) < 2;
    }

    /** Where a point of the map shows in the activity's window. */
    static Point onScreen(MapView mapView, GeoPoint p) {
        Point px = mapView.getProjection().toPixels(p, null);
        Rect r = mapView.getProjection().getIntrinsicScreenRect();
        int[] at = new int[2];
        mapView.getLocationInWindow(at);
        return new Point(px.x - r.left + at[0], px.y - r.top + at[1]);
    }

    /** Taps the map at a window point as a finger does, and waits until the tap is confirmed. */
    static void tap(MapView mapView, Point p) {
        int[] at = new int[2];
        mapView.getLocationInWindow(at);
        float x = p.x - at[0], y = p.y - at[1];
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** What the screen shows now (also written to target/NAME.png). */
    static Bitmap shot(Activity activity, String name) throws Exception {
        AppDriver.screenshot(activity, name);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Closes the app as a user does, so its timers and socket stop before the next test. */
    static void close(ActivityController<MainActivity> app) {
        if (app != null) {
            app.pause().stop().destroy();
        }
    }
}
