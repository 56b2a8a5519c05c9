package com.draralor.automap.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.cars.CarsRenderer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user's eye and finger do on the main screen: find a drawer row by its text and tap it,
 * read the toolbar counters, let animations finish.
 */
class Screens {
    /** Lets the clock run (animations, posted work) and draws the window, as frames would. */
    static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(new Canvas(bitmap));
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Gives this test's AsyncTasks threads of their own: the platform's queue is one for the whole
     * JVM, and a task a finished test left waiting (on a server since stopped) would hold it.
     */
    static void ownAsyncTaskThreads() {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
    }

    /** Taps the row of the drawer (or of its profile list) that shows this text. */
    static void tapDrawerRow(Activity activity, String text) {
        View row = drawerRow(activity, text);
        if (row == null) {
            throw new AssertionError("no drawer row " + text);
        }
        row.performClick();
        settle(activity);
    }

    /** The row of the drawer that shows this text, or null. */
    static View drawerRow(Activity activity, String text) {
        View slider = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_slider_layout);
        RecyclerView list = find(slider, RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_name);
            if (name != null && text.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The cars drawn on the map, once the drawing that runs in the background has finished. */
    static int markers(MainActivity main) throws Exception {
        CarsRenderer renderer = main.getMapFragment().getCarsRenderer();
        Field task = CarsRenderer.class.getDeclaredField("mCarsTask");
        task.setAccessible(true);
        AppDriver.waitFor(() -> task.get(renderer) == null
                || ((AsyncTask) task.get(renderer)).getStatus() == AsyncTask.Status.FINISHED);
        return renderer.getHashMarkers().size();
    }

    static String title(Activity activity, int index) {
        return activity.getResources().getStringArray(R.array.navigation_drawer)[index];
    }

    /** The toolbar counters as "active/inactive/total". */
    static String counters(MainActivity activity) {
        return text(activity, R.id.textViewActive) + "/" + text(activity, R.id.textViewInactive) + "/" + text(activity, R.id.textViewTotal);
    }

    /** The counters come to these values (some are recounted in the background). */
    static void assertCounters(MainActivity activity, String expected) throws Exception {
        eventually(expected, () -> counters(activity));
    }

    /** The text view comes to show this (some are set from the background). */
    static void assertText(Activity activity, int id, String expected) throws Exception {
        eventually(expected, () -> text(activity, id));
    }

    private static void eventually(String expected, Callable<String> actual) throws Exception {
        try {
            AppDriver.waitFor(() -> expected.equals(actual.call()));
        } catch (AssertionError timedOut) {
            assertEquals(expected, actual.call());
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
