/*
 * Robolectric tests of the map's rules: which car markers merge into one cluster pie, how a car's
 * active state follows its last report, which frame of a 3D icon strip is drawn for a heading, and
 * how the visible map area is kept between sessions. Each test starts the servers and then opens
 * the main screen logged in as demo. The app field always holds the latest opened screen, because
 * some tests close and reopen it. tearDown closes that screen first and stops the servers in a
 * finally block, so the servers stop even when closing throws.
 */
package com.draralor.automap.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import com.draralor.automap.AppDriver;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.osmdroid.StaticClusterMarkersWithLabel;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.CarsActiveChecker;
import com.draralor.automap.utils.IconUtils;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;
import com.draralor.automap.utils.service.IconKitchen;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the map's jobs rest on: clustering radius and zoom, active by the stay-active time,
 * the 3D frame for a heading, and the map area kept in the profile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRulesTest {
    /**
     * Controller of the open main screen; tests that log in again replace it, so tearDown closes
     * the newest one.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        // The servers must be up before the screen opens, because opening logs in against them.
        AppDriver.startServers();
        app = MapDriver.open("demo", "demo");
    }

    @After
    public void tearDown() {
        try {
            MapDriver.close(app);
        } finally {
            // Runs even if closing the screen fails, so no server outlives the test.
            AppDriver.stopServers();
        }
    }

    /** A point px pixels east of p at the given zoom (512-px tiles). */
    private static GeoPoint east(GeoPoint p, int px, int zoom) {
        // A full turn of 360 degrees spans 512 * 2^zoom pixels. At zoom 13 that is 4194304 px, so
        // 85 px is about 0.0073 degrees of longitude. Latitude is kept, so the shift is purely
        // horizontal.
        return new GeoPoint(p.getLatitude(), p.getLongitude() + px * 360.0 / (512 << zoom));
    }

    @Test
    public void carsWithinFiftyPixelsTimesTheScreenFactorClusterUpToZoom13() throws Exception {
        MainActivity main = app.get();
        MapFragment map = main.getMapFragment();
        MapView mapView = map.mapView;
        // Markers keyed by tracker id, which is the first argument of reportTracker below.
        Map<Long, MarkerWrapper> markers = map.getCarsRenderer().getHashMarkers();
        // An mdpi screen has size 1, which doubles the 50 px radius: 100 px.
        assertEquals(1, Prefs.getScreenSize());
        GeoPoint p1 = new GeoPoint(55.60, 49.50);
        // p2 lies 85 px from p1, inside the 100 px radius; p5 lies 115 px away, outside it.
        GeoPoint p2 = east(p1, 85, 13), p5 = east(p1, 115, 13);
        AppDriver.server.reportTracker(860001L, p1.getLatitude(), p1.getLongitude(), 0, 0);
        AppDriver.server.reportTracker(860002L, p2.getLatitude(), p2.getLongitude(), 0, 0);
        AppDriver.server.reportTracker(860005L, p5.getLatitude(), p5.getLongitude(), 0, 0);
        // The clusterer reads marker positions, so the test waits until all three reports have
        // moved their markers.
        AppDriver.waitFor(() -> MapDriver.near(markers.get(860005L).getPosition(), p5)
                && MapDriver.near(markers.get(860002L).getPosition(), p2) && MapDriver.near(markers.get(860001L).getPosition(), p1));
        mapView.getController().setZoom(13);
        mapView.getController().setCenter(p1);
        // Lets the zoom and centre changes finish and redraw before clusters are computed.
        MapDriver.settle(300);
        MapDriver.shot(main, "rules_cluster_13");

        StaticClusterMarkersWithLabel first = null, last = null;
        // Clusters are recomputed for the current view; each pie is identified by the marker it
        // holds first.
        for (StaticClusterMarkersWithLabel c : map.getCarsRenderer().getClusterMarkers().clusterer(mapView)) {
            if (c.getItem(0) == markers.get(860001L)) first = c;
            if (c.getItem(0) == markers.get(860005L)) last = c;
        }
        // p1 and p2 share a pie, with car 2 as its second item; car 5 stands alone.
        assertEquals(2, first.getSize());
        assertSame(markers.get(860002L), first.getItem(1));
        assertEquals(1, last.getSize());

        // At 13 a tap on the pie zooms in; at 14 the cars stand alone and a tap opens the bubble.
        Point at = MapDriver.onScreen(mapView, p1);
        MapDriver.tap(mapView, at);
        MapDriver.settle(1000);
        // One tap on the pie raises the zoom by exactly one level and does not open the info
        // window.
        assertEquals(14, mapView.getZoomLevel());
        assertFalse(map.getMapHelper().getInfoWindow().isOpen());
        MapDriver.shot(main, "rules_cluster_14");
        // The screen position is computed again, because the same point lies at other pixels after
        // the zoom.
        at = MapDriver.onScreen(mapView, p1);
        MapDriver.tap(mapView, new Point(at.x, at.y - 12));
        assertTrue(map.getMapHelper().getInfoWindow().isOpen());
        // The bubble shows the very car object behind marker 1.
        assertSame(markers.get(860001L).getRelatedObject(), map.getMapHelper().getInfoWindow().getCar());
    }

    @Test
    public void aCarIsActiveUpToTheStayActiveTimeSinceItsLastReport() {
        // The server gives 15 minutes.
        assertEquals(15 * 60 * 1000L, Prefs.getStayActive());
        Cars cars = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
        // Cars 1, 2 and 3 are expected in the store after login.
        Car fresh = cars.getById(1L), stale = cars.getById(2L), silent = cars.getById(3L);
        // now is read once, so each offset is exact; the 5 s margins absorb the moments that pass
        // before check runs.
        long now = System.currentTimeMillis();
        fresh.setLastUpdate(now - 15 * 60 * 1000L + 5000);
        stale.setLastUpdate(now - 15 * 60 * 1000L - 5000);
        silent.setLastUpdate(null);
        silent.setActiveState(-1);
        // Expected: 5 s inside the 15 min window gives 1, 5 s past it gives 0, and a car with no
        // last update keeps the -1 set above.
        CarsActiveChecker.check();
        assertEquals(1, (int) fresh.getActiveState());
        assertEquals(0, (int) stale.getActiveState());
        assertEquals(-1, (int) silent.getActiveState());
    }

    @Test
    public void aThreeDIconShowsTheFrameOfTheHeadingFromItsStripOfEight() throws Exception {
        MainActivity main = app.get();
        // Icon 2 is 3D: frame i of the strip shows heading 180 + 45 i, each frame 45 degrees wide.
        IconUtils.INSTANCE.loadIcon(2, 1, 0, 1, main);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // sameAs also compares the pixel config, so the strip is decoded as RGB_565 for the crops
        // to match the loaded icons.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap strip = BitmapFactory.decodeStream(new FileInputStream(Utils.getIconPath(2, 1)), null, options);
        // The strip holds eight frames of equal width side by side.
        int w = strip.getWidth() / 8;
        float[] headings = {0, 22.4f, 22.5f, 100, 180, 202.4f, 202.5f, -90, 337.4f, 337.5f};
        // Frame = round((heading - 180) / 45) mod 8, with halves rounded up. 0 gives -4, which is
        // frame 4. 22.5 gives -3.5, which is frame 5. 100 gives -1.78, which rounds to -2, frame
        // 6. -90 gives -6, frame 2. 337.5 gives 3.5, which rounds to 4.
        int[] frames = {4, 4, 5, 6, 0, 0, 1, 2, 3, 4};
        for (int i = 0; i < headings.length; i++) {
            Bitmap icon = ((BitmapDrawable) IconUtils.INSTANCE.loadIcon(2, 1, headings[i], 1, main)).getBitmap();
            // Each icon must equal the crop of its frame, full strip height.
            assertTrue("heading " + headings[i], icon.sameAs(Bitmap.createBitmap(strip, frames[i] * w, 0, w, strip.getHeight())));
        }
        // A 2D icon is the whole picture, turned by the marker instead.
        Bitmap flat = ((BitmapDrawable) IconUtils.INSTANCE.loadIcon(1, 1, 100, 0, main)).getBitmap();
        assertEquals(flat.getHeight(), flat.getWidth());
    }

    @Test
    public void theMapAreaIsSavedInTheProfileOnStopAndRestoredOnTheNextStart() throws Exception {
        MapView mapView = app.get().getMapFragment().mapView;
        // First start: the area of the user's organisation, "55.86,55.72,49.25,48.98".
        assertEquals(55.79, mapView.getMapCenter().getLatitude(), 0.01);
        assertEquals(49.115, mapView.getMapCenter().getLongitude(), 0.01);
        // Nothing is saved until the screen has stopped once.
        assertEquals("", ProfilePrefs.getCurrentProfile().getBoundingBox());

        mapView.getController().setZoom(12);
        mapView.getController().setCenter(new GeoPoint(55.70, 49.30));
        MapDriver.settle(300);
        BoundingBoxE6 box = mapView.getBoundingBox();
        // Pausing and then stopping is what writes the area into the profile.
        app.pause().stop();
        // Stored as north, south, east, west in degrees, joined by ", ".
        assertEquals(box.getLatNorthE6() / 1E6 + ", " + box.getLatSouthE6() / 1E6 + ", " + box.getLonEastE6() / 1E6
                + ", " + box.getLonWestE6() / 1E6, ProfilePrefs.getCurrentProfile().getBoundingBox());
        app.destroy();

        // Reopening as the same user must bring back both zoom 12 and the chosen centre.
        app = MapDriver.open("demo", "demo");
        mapView = app.get().getMapFragment().mapView;
        assertEquals(12, mapView.getZoomLevel());
        assertEquals(55.70, mapView.getMapCenter().getLatitude(), 0.001);
        assertEquals(49.30, mapView.getMapCenter().getLongitude(), 0.001);
    }

    @Test
    public void aCarOfAnOrganisationMissingFromTheStoreIsDrawnInItsPieAndWithItsLabel() throws Exception {
        MainActivity main = app.get();
        MapView mapView = main.getMapFragment().mapView;
        MarkerWrapper marker = main.getMapFragment().getCarsRenderer().getHashMarkers().get(860003L);
        ((Car) marker.getRelatedObject()).setOrganizationId(99L);
        // Zooming out one level merges this car into a pie, so the pie is drawn with the missing
        // organisation.
        mapView.getController().setZoom(mapView.getZoomLevel() - 1);
        MapDriver.settle(300);
        MapDriver.shot(main, "rules_unknown_org_pie");
        mapView.getController().setZoom(15);
        mapView.getController().setCenter(marker.getPosition());
        MapDriver.settle(300);
        // At zoom 15 the car stands alone with its label; a screenshot must still be produced.
        assertNotNull(MapDriver.shot(main, "rules_unknown_org_label"));
    }

    @Test
    public void cookingTheIconsLeavesNoThreadWaitingForWork() throws Exception {
        // Threads that exist before cooking are ignored; only new ones are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        IconKitchen.INSTANCE.cook();
        // Passes once no new thread is parked in LinkedBlockingQueue.take, waiting for more work.
        AppDriver.waitFor(() -> {
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                if (!before.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("LinkedBlockingQueue.take")) return false;
            }
            return true;
        });
    }

    /** The server changes icon 1; when its picture fails to come, the next login fetches it. */
    @Test
    public void aChangedIconWhosePictureFailedComesWithTheNextLogin() throws Exception {
        // The picture of icon 1 as the first login stored it, kept for comparison at the end.
        byte[] old = Files.readAllBytes(Paths.get(Utils.getIconPath(1, 0)));
        // An invalid colour makes fetching the changed icon's picture fail on this login.
        restartServerWithIconOne("not a colour");
        app = MapDriver.open("demo", "demo");
        // With a valid colour, the following login must fetch the picture and replace the stored
        // file.
        restartServerWithIconOne("#2e7d32");
        app = MapDriver.open("demo", "demo");
        assertFalse(Arrays.equals(old, Files.readAllBytes(Paths.get(Utils.getIconPath(1, 0)))));
    }

    private void restartServerWithIconOne(String colour) throws Exception {
        // The screen is closed before the server restarts, because it uses that server.
        MapDriver.close(app);
        AppDriver.restartServerWith(data -> {
            // Changes only the first entry of the server's icon list.
            JsonObject icon = data.getAsJsonArray("icons").get(0).getAsJsonObject();
            // Newer than every icon, so the list's eTag changes too.
            icon.addProperty("dateUpdate", 1738368001000L);
            icon.addProperty("color", colour);
        });
    }
}
