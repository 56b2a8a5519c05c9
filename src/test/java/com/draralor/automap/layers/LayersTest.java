/*
 * Runs the layers screens through real views against servers started, and an account logged in,
 * before each test. Graphics are native, so the map and its WMS images can be drawn into a bitmap.
 * Tests reach screens by fragment tag through fragment() and list(), which wait until the fragment
 * has a view. The main looper is advanced explicitly: tap() and settle() move the clock forward so
 * delayed work runs, and shows() renders the window to look for a layer's dot colour.
 * showFirstLayersOnMap() is the shared path from the groups list to a map with layers ticked.
 */
package com.draralor.automap.layers;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.network.Api;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drawer screen 4 as a user runs it: layer groups → a group's layers → the layer on the map; a tap
 * on a layer object → its bubble → the object's screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersTest {
    /** Dot colours of the stand-in's WMS images (data.json): fuel stations, bus stops, parkings. */
    private static final int FUEL = 0xffe53935, STOPS = 0xff1e88e5, PARKINGS = 0xff43a047;

    /**
     * The recreation test replaces this with the rebuilt activity, so the helpers always read the
     * current one.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        mMain = AppDriver.login("demo", "demo");
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    @Test
    public void searchGroupTickLayerDrawnOnMapAndZoomToIt() throws Exception {
        // Drawer index 4 opens the layer groups screen, which is expected to list 2 groups.
        mMain.getNavigationHelper().navigateToFragment(4);
        ListView groups = list("GroupsLayersFragment_");
        AppDriver.waitFor(() -> groups.getChildCount() == 2);

        MenuItem searchItem = ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery("sit", false);
        // Searching "sit" must filter the adapter itself to one group, so both the item count and
        // the visible children drop to 1.
        AppDriver.waitFor(() -> groups.getCount() == 1 && groups.getChildCount() == 1);
        assertEquals("Sites", text(groups.getChildAt(0), R.id.layerName));
        groups.performItemClick(groups.getChildAt(0), 0, 0);

        ListView layers = list("LayersFragment_");
        AppDriver.waitFor(() -> layers.getChildCount() == 1);
        View row = layers.getChildAt(0);
        assertEquals("Parkings", text(row, R.id.checkBoxLayerName));
        MapView map = mMain.getMapFragment().mapView;
        int zoom = map.getZoomLevel();
        // Ticking the layer by its name makes its img button visible; that button leads to the
        // map.
        row.findViewById(R.id.checkBoxLayerName).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.img).getVisibility());

        row.findViewById(R.id.img).performClick();
        // An empty last fragment tag means the drawer screens are gone and the map is on top.
        AppDriver.waitFor(() -> mMain.getNavigationHelper().getLastFragmentTag().isEmpty());
        // The map zooms in to fit the layer's objects, so the three parking points below must all
        // lie in the new bounding box.
        assertTrue(map.getZoomLevel() > zoom);
        // Depo, Garage, Warehouse (data.json) all in sight
        assertTrue(map.getBoundingBox().contains(new GeoPoint(55.8260, 49.0930)));
        assertTrue(map.getBoundingBox().contains(new GeoPoint(55.7600, 49.1770)));
        assertTrue(map.getBoundingBox().contains(new GeoPoint(55.8040, 49.0740)));
        // The layer counts as drawn only once a pixel of exactly the parking colour appears in the
        // rendered window.
        AppDriver.waitFor(() -> shows(mMain, PARKINGS));
        AppDriver.screenshot(mMain, "layers_parkings_on_map");
    }

    @Test
    public void tapObjectBubbleThenObjectScreenWithPhotosAttributesAndOtherObjects() throws Exception {
        // Ticks both layers of the first group, so fuel stations and bus stops are both drawn
        // before the tap.
        MapView map = showFirstLayersOnMap(2);
        AppDriver.waitFor(() -> shows(mMain, FUEL) && shows(mMain, STOPS));

        // fuel station No 1, and the bus stop "Заправка" some 3 px from it
        Point at = map.getProjection().toPixels(new GeoPoint(55.7990, 49.1150), null);
        // The tap lands on the pixel of the station's coordinates. Once the answer arrives, the
        // bubble appears as a child of the map view.
        tap(map, at.x, at.y);
        View bubble = null;
        AppDriver.waitFor(() -> bubbleIn(map) != null);
        // Read again after the wait because the lambda cannot assign this local.
        bubble = bubbleIn(map);
        assertEquals("АЗС №1", text(bubble, R.id.layerName));
        assertEquals("1", text(bubble, R.id.foundLayersCount));
        AppDriver.screenshot(mMain, "layers_bubble");

        // The more button opens the object's own screen. The slider turning visible is taken as
        // the sign that the screen has loaded.
        bubble.findViewById(R.id.btnMore).performClick();
        Fragment object = fragment("LayersObjectsFragment_");
        SliderLayout slider = (SliderLayout) object.getView().findViewById(R.id.slider);
        AppDriver.waitFor(() -> slider.getVisibility() == View.VISIBLE);
        assertEquals("АЗС №1", text(object.getView(), R.id.objectNameField));
        TableLayout table = (TableLayout) object.getView().findViewById(R.id.layerInfoTable);
        StringBuilder rows = new StringBuilder();
        TextView site = null;
        // Each table row holds a label and a value. Rows are flattened to label=value; so the
        // whole table can be checked with contains, and the site row's value view is kept for its
        // link.
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow r = (TableRow) table.getChildAt(i);
            rows.append(((TextView) r.getChildAt(0)).getText()).append('=').append(((TextView) r.getChildAt(1)).getText()).append(';');
            if ("Сайт".equals(((TextView) r.getChildAt(0)).getText().toString())) site = (TextView) r.getChildAt(1);
        }
        String tableText = rows.toString();
        assertTrue(tableText, tableText.contains("Сеть=Топливо+;") && tableText.contains("Часы работы=24 ч;"));
        // The hidden field value and the title field must not appear as rows.
        assertFalse(tableText, tableText.contains("F1") || tableText.contains("Название"));
        // The site value is shown as a link, so its text carries a URLSpan whose target is the
        // site address.
        assertEquals("http://example.com/azs/1", ((android.text.Spanned) site.getText()).getSpans(0, site.length(), URLSpan.class)[0].getURL());

        // two photos of the object (the third file is a document), swiped from the first to the second
        settle(() -> photos(slider) >= 2);
        // Once two photos have loaded, 300 ms more lets their fade-in finish before the
        // screenshot.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        AppDriver.screenshot(mMain, "layers_object");
        // Two indicator dots confirm that the slider built exactly two pages, one per photo.
        assertEquals(2, ((ViewGroup) slider.findViewById(com.daimajia.slider.library.R.id.default_center_bottom_indicator)).getChildCount());
        View pager = slider.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        int position = swipeLeft(pager);
        // With two pages, one swipe moves from the page under the finger to (position + 1) % 2, so
        // from 1 it wraps to 0.
        assertEquals((position + 1) % 2, slider.getCurrentPosition());

        ViewGroup others = (ViewGroup) object.getView().findViewById(R.id.layersList);
        TextView other = null;
        // Rows without an object name view are skipped, and the loop keeps the last row that has
        // one; that row must be the nearby bus stop.
        for (int i = 0; i < others.getChildCount(); i++) {
            View v = others.getChildAt(i).findViewById(R.id.layerObjectName);
            if (v != null) other = (TextView) v;
        }
        assertEquals("Заправка", other.getText().toString());
        ((View) other.getParent()).performClick();
        // Clicking the row's parent opens a new object screen. Waiting for a different fragment
        // instance showing the stop's name proves the new screen replaced the first.
        AppDriver.waitFor(() -> fragment("LayersObjectsFragment_") != object
                && "Заправка".equals(text(fragment("LayersObjectsFragment_").getView(), R.id.objectNameField)));
    }

    /** The photos arriving after the user left the object's screen must not touch its views. */
    @Test
    public void leavingAnObjectBeforeItsPhotosArrive() throws Exception {
        // Only the fuel layer is ticked here, which is enough to hit the station.
        MapView map = showFirstLayersOnMap(1);
        AppDriver.waitFor(() -> shows(mMain, FUEL));
        Point at = map.getProjection().toPixels(new GeoPoint(55.7990, 49.1150), null);
        tap(map, at.x, at.y);
        AppDriver.waitFor(() -> bubbleIn(map) != null);
        // the photos come from a slow server: only once the user has left
        CountDownLatch left = new CountDownLatch(1);
        // The replacement starts the real request on its own thread once the latch opens and
        // returns null at once. The reply therefore arrives only after the user has left.
        AppDriver.replace("getLayerEis", (real, request, args) -> {
            new Thread(() -> {
                try {
                    left.await();
                    request.invoke(real, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }).start();
            return null;
        });
        try {
            bubbleIn(map).findViewById(R.id.btnMore).performClick();
            // settle keeps the clock running until the object screen is on top, so that screen has
            // issued its photo request before it is removed.
            settle(() -> "LayersObjectsFragment_".equals(mMain.getNavigationHelper().getLastFragmentTag()));
            mMain.getNavigationHelper().removeFragment();
            // Opening the latch only after removing the screen makes the reply arrive for a screen
            // that is already gone.
            left.countDown();
            // The real sleep gives the background thread time to finish the request. settle then
            // runs whatever that thread posted to the main looper.
            Thread.sleep(1000);
            settle(() -> true);
            // An empty tag shows the map is back on top and nothing reopened the object screen.
            assertEquals("", mMain.getNavigationHelper().getLastFragmentTag());
        } finally {
            // Kept in finally so the service is deleted even when an assertion fails.
            Api.deleteService();
        }
    }

    /** The screen recreated by the system (here by night mode) before its first load ended loads its groups. */
    @Test
    public void groupsRecreatedBeforeTheirFirstLoadEnds() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // Tasks queued on this executor wait until the gate opens, so the first groups load cannot
        // finish before the recreation.
        ScheduledExecutorService load = AppDriver.held(gate);
        BackgroundExecutor.setExecutor(load);
        try {
            mMain.getNavigationHelper().navigateToFragment(4);
            // Turning night mode on recreates the activity; mMain is swapped so list() looks in
            // the new one.
            mMain = (MainActivity) AppDriver.turn(mMain, "+night");
            shadowOf(getMainLooper()).idle();
            // Opening the gate and then draining runs the held load, which ends only after the
            // original screen is gone.
            gate.countDown();
            AppDriver.drain(load);
            ListView groups = list("GroupsLayersFragment_");
            // The recreated screen must still get an adapter holding both groups.
            AppDriver.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
        } finally {
            // Restored in finally so later tests get the default background executor.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        }
    }

    /** Opens the first layer group, ticks its first count layers and goes to the map by the first one's button. */
    private MapView showFirstLayersOnMap(int count) throws Exception {
        mMain.getNavigationHelper().navigateToFragment(4);
        ListView groups = list("GroupsLayersFragment_");
        AppDriver.waitFor(() -> groups.getChildCount() == 2);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        ListView layers = list("LayersFragment_");
        // The first group is expected to show 2 layers, so count should be 1 or 2.
        AppDriver.waitFor(() -> layers.getChildCount() == 2);
        for (int i = 0; i < count; i++) {
            layers.getChildAt(i).findViewById(R.id.checkBoxLayerName).performClick();
        }
        // Uses the first layer's button; the caller has ticked that layer because count is at
        // least 1.
        layers.getChildAt(0).findViewById(R.id.img).performClick();
        AppDriver.waitFor(() -> mMain.getNavigationHelper().getLastFragmentTag().isEmpty());
        return mMain.getMapFragment().mapView;
    }

    private Fragment fragment(String tag) throws Exception {
        // A fragment can be found before its view exists; waiting for both keeps callers from
        // reading a null view.
        AppDriver.waitFor(() -> mMain.getFragmentManager().findFragmentByTag(tag) != null
                && mMain.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return mMain.getFragmentManager().findFragmentByTag(tag);
    }

    private ListView list(String tag) throws Exception {
        return (ListView) fragment(tag).getView().findViewById(R.id.listView);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The bubble is the map child that contains a more button; the result stays null while no
     * bubble is open.
     */
    private static View bubbleIn(MapView map) {
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).findViewById(R.id.btnMore) != null) return map.getChildAt(i);
        }
        return null;
    }

    /** Whether the screen shows a pixel of this colour (the map's overlays are drawn by its parent). */
    private static boolean shows(Activity activity, int color) {
        // Drawing the decor view renders the whole window into a bitmap. Pixels are compared for
        // exact equality, so an edge pixel of another shade does not count, and the scan reads
        // width × height pixels at most.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    /** The photos the slider's pages have loaded. */
    private static int photos(View view) {
        // Only the slider's own image views count, and only once a drawable is set. Every other
        // view is searched recursively through its children.
        if (view instanceof ImageView && view.getId() == com.daimajia.slider.library.R.id.daimajia_slider_image) {
            return ((ImageView) view).getDrawable() != null ? 1 : 0;
        }
        int count = 0;
        // The instanceof check in the loop condition makes any view that is not a group, and not a
        // slider image, count as 0.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += photos(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later at the same point form a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock 400 ms runs work posted with a delay after the up, before the caller
        // looks for a result.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Swipes the slider's pager one page on; returns the page shown when the finger went down. */
    private static int swipeLeft(View pager) {
        // The pager sits two levels inside the slider, so its grandparent is the SliderLayout that
        // receives the touches.
        SliderLayout view = (SliderLayout) pager.getParent().getParent();
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // the finger on the slider stops its cycling
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() - 20, y, 0));
        shadowOf(getMainLooper()).idle();
        // Read after the down, so it is the page under the finger when the swipe starts.
        int position = view.getCurrentPosition();
        // Ten moves of 25 px, one every 10 ms, drag the finger 250 px left to width − 270, where
        // the up at 110 ms ends the swipe.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, view.getWidth() - 20 - i * 25, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, view.getWidth() - 270, y, 0));
        shadowOf(getMainLooper()).idle();
        return position;
    }

    /** Turns the looper with the clock running (photos fade in, pages scroll) until the condition holds. */
    private static void settle(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        AppDriver.waitFor(() -> {
            // Each poll advances the clock 100 ms before checking, so animations and delayed posts
            // move on between checks.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }
}
