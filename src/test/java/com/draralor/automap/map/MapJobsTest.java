/*
 * Runs the map's jobs from the app's start. Each test opens the app through MapDriver: the start
 * screen, a login when one is needed, then the main screen once the cluster overlay is on the map
 * and the server has seen the cars. Tests push positions and events through AppDriver.server and
 * wait for the map, counters and stores to show them. They check drawn pixels as well as view
 * state. The kept controller lets a test pause, stop, restart and resume the screen as the system
 * does. tearDown closes it before the servers stop.
 */
package com.draralor.automap.map;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.CarFragment_;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.osmdroid.CarInfoWindow;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.osmdroid.StaticClusterMarkersWithLabel;
import com.draralor.automap.stores.StoreManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.draralor.automap.map.MapDriver.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map's jobs run from the app's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {
    /**
     * Stays null if open failed; MapDriver.close skips null.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        // The finally stops the servers even when closing the screen throws.
        try {
            MapDriver.close(app);
        } finally {
            AppDriver.stopServers();
        }
    }

    /**
     * Only red against green is compared, with a margin of 40, and blue is ignored. For example
     * (200,100,100) passes and (200,170,0) fails.
     */
    private static boolean reddish(int pixel) {
        return Color.red(pixel) > Color.green(pixel) + 40;
    }

    /**
     * Green must beat both red and blue by more than 40. A cyan pixel such as (0,255,255)
     * therefore fails here, while the cyan count in the pie check compares green with red only and
     * lets it pass.
     */
    private static boolean greenish(int pixel) {
        return Color.green(pixel) > Color.red(pixel) + 40 && Color.green(pixel) > Color.blue(pixel) + 40;
    }

    /**
     * The zoom is set before the centre. settle then sleeps for real and advances the looper by
     * about 300 ms, so the map draws the new view before the next screenshot.
     */
    private static void centreOn(MapView mapView, GeoPoint p, int zoom) throws Exception {
        mapView.getController().setZoom(zoom);
        mapView.getController().setCenter(p);
        MapDriver.settle(300);
    }

    @Test
    public void showsCarsWithLabelsIconsPieClustersAndCounters() throws Exception {
        app = MapDriver.open("demo", "demo");
        MainActivity main = app.get();
        MapFragment map = main.getMapFragment();
        assertEquals("6/2/8", MapDriver.counters(main));
        Map<Long, MarkerWrapper> markers = map.getCarsRenderer().getHashMarkers();
        // Markers are keyed by tracker id, one per car: 8 in all.
        assertEquals(8, markers.size());

        // Zoomed out, all eight cars make one pie: organisation 1 (5 cars, red) outweighs 2 (3, cyan).
        Bitmap shot = MapDriver.shot(main, "map_clusters");
        // clusterer is run directly on the map view to get the clusters for the current zoom; at
        // the opening zoom all eight cars fall into one.
        ArrayList<StaticClusterMarkersWithLabel> clusters = map.getCarsRenderer().getClusterMarkers().clusterer(map.mapView);
        assertEquals(1, clusters.size());
        assertEquals(8, clusters.get(0).getSize());
        Point pie = onScreen(map.mapView, clusters.get(0).getPosition());
        int red = 0, cyan = 0;
        // Samples 36 points, one every 10 degrees, on a 17 px circle around the pie's window
        // point. Each sample counts as red by reddish, and as cyan when green beats red by 40. The
        // assertion needs more red than cyan and at least 5 cyan samples, in line with the 5:3
        // split of cars.
        for (int a = 0; a < 360; a += 10) {
            int pixel = shot.getPixel(pie.x + (int) (17 * Math.cos(Math.toRadians(a))), pie.y + (int) (17 * Math.sin(Math.toRadians(a))));
            if (reddish(pixel)) red++;
            if (Color.green(pixel) > Color.red(pixel) + 40) cyan++;
        }
        assertTrue(red + " red, " + cyan + " cyan", red > cyan && cyan > 4);

        // Close up, car 4's 2D icon turns with its heading (east) and its label is under it.
        AppDriver.server.reportTracker(860004L, 55.7887, 49.1521, 30, 90);
        AppDriver.waitFor(() -> map.getCarsRenderer().getUpdatedCars().containsKey(4L));
        GeoPoint car4 = markers.get(860004L).getPosition();
        centreOn(map.mapView, car4, 15);
        shot = MapDriver.shot(main, "map_car4");
        Point p = onScreen(map.mapView, car4);
        boolean east = false, north = false, box = false, dot = false;
        // Scans 6 to 39 px east of and north of the car's point for green. A green run to the east
        // with none to the north means the icon points east. Starting at 6 px steps over the
        // icon's centre.
        for (int d = 6; d < 40; d++) {
            east |= greenish(shot.getPixel(p.x + d, p.y));
            north |= greenish(shot.getPixel(p.x, p.y - d));
        }
        // The label is looked for in a box 20 to 49 px below the car and 60 to 11 px to its left.
        // It must contain pure white pixels and reddish ones, the colour of the car's
        // organisation.
        for (int y = p.y + 20; y < p.y + 50; y++) {
            for (int x = p.x - 60; x < p.x - 10; x++) {
                box |= shot.getPixel(x, y) == Color.WHITE;
                dot |= reddish(shot.getPixel(x, y));
            }
        }
        assertTrue("icon turned east", east && !north);
        assertTrue("label with the organisation's colour", box && dot);
    }

    @Test
    public void liveUpdatesMoveCarsAddEventsRecountAndRefreshAfterAMinuteAway() throws Exception {
        AppDriver.server.monitor(15, 1);
        app = MapDriver.open("demo", "demo");
        MainActivity main = app.get();
        MapFragment map = main.getMapFragment();
        Map<Long, MarkerWrapper> markers = map.getCarsRenderer().getHashMarkers();
        assertEquals("6/2/8", MapDriver.counters(main));

        // Car 3, inactive for hours, reports: it moves, and the next recount counts it active.
        AppDriver.server.reportTracker(860003L, 55.83, 49.10, 25, 180);
        // The marker must move to within 2 m of the reported point (near). A later recount then
        // moves car 3 from inactive to active, turning 6/2/8 into 7/1/8.
        AppDriver.waitFor(() -> markers.get(860003L) != null
                && MapDriver.near(markers.get(860003L).getPosition(), new GeoPoint(55.83, 49.10)));
        AppDriver.waitFor(() -> MapDriver.counters(main).equals("7/1/8"));

        // The wait reads the last element of this list, so it passes only if the reported event is
        // appended to the same list that getAll returned.
        List<Event> events = StoreManager.getInstance().getStore(Stores.EVENTS).getAll();
        AppDriver.server.reportTrackerEvent(860003L, 2, "Тревога на погрузке");
        AppDriver.waitFor(() -> "Тревога на погрузке".equals(events.get(events.size() - 1).getInfo()));

        // The network drops: the app says so (its receiver is registered).
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network followed by CONNECTIVITY_ACTION reaches the app's receiver, whose
        // toast must read no_connection. Wi-Fi is connected again before the next step.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MapDriver.settle(100);
        assertEquals(main.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Away for over a minute: the socket is closed, so what a car reported meanwhile comes with
        // the stores fetched again on return.
        app.pause().stop();
        // Car 2 reports while the screen is stopped. The real 61 s sleep passes the minute, so on
        // resume the stores are fetched again and the marker must reach the new point.
        AppDriver.server.reportTracker(860002L, 55.75, 49.05, 0, 0);
        Thread.sleep(61000);
        app.restart().resume();
        AppDriver.waitFor(() -> markers.get(860002L) != null
                && MapDriver.near(markers.get(860002L).getPosition(), new GeoPoint(55.75, 49.05)));
    }

    @Test
    public void tapOnACarOpensItsBubbleAndMoreOpensItsCard() throws Exception {
        app = MapDriver.open("demo", "demo");
        MainActivity main = app.get();
        MapFragment map = main.getMapFragment();
        // The marker is looked up by tracker id 860001, and its related object is the Car whose
        // values the bubble must show.
        MarkerWrapper marker = map.getCarsRenderer().getHashMarkers().get(860001L);
        Car car = (Car) marker.getRelatedObject();
        centreOn(map.mapView, marker.getPosition(), 14);
        MapDriver.shot(main, "map_before_tap");

        Point p = onScreen(map.mapView, marker.getPosition());
        // tap idles the looper for 500 ms. The wait then holds until the bubble's title has text,
        // which happens once the bubble's content is filled in.
        MapDriver.tap(map.mapView, new Point(p.x, p.y - 12));
        CarInfoWindow bubble = map.getMapHelper().getInfoWindow();
        AppDriver.waitFor(() -> MapDriver.text(main, R.id.popup_title).length() > 0);
        MapDriver.shot(main, "map_bubble");
        assertTrue(bubble.isOpen());
        assertEquals("А101АА116 (ЛиАЗ)", MapDriver.text(main, R.id.popup_title));
        assertEquals("5292", MapDriver.text(main, R.id.modelText));
        assertEquals("Buses", MapDriver.text(main, R.id.groupText));
        assertEquals("City Transport", MapDriver.text(main, R.id.organizationText));
        assertEquals(main.getString(R.string.km_h, car.getSpeed()), MapDriver.text(main, R.id.speedText));
        // Speed and time are formatted from the car's own values, so these checks follow the data.
        // The pattern has two spaces between date and time and a trailing space.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss ").format(new Date(car.getLastUpdate())), MapDriver.text(main, R.id.updateText));

        // More opens the car's card. The wait holds until the card's field shows the car's number
        // and name, and the last fragment tag must then be CarFragment_'s.
        main.findViewById(R.id.btnMore).performClick();
        AppDriver.waitFor(() -> main.findViewById(R.id.carNoNameField) != null
                && MapDriver.text(main, R.id.carNoNameField).equals("А101АА116 Автобус 101"));
        assertEquals(CarFragment_.makeTag(CarFragment_.class), main.getNavigationHelper().getLastFragmentTag());
    }

    @Test
    public void followsACarFromItsCardWithItsTrackUntilCancelled() throws Exception {
        app = MapDriver.open("demo", "demo");
        MainActivity main = app.get();
        MapFragment map = main.getMapFragment();
        GeoPoint car5 = map.getCarsRenderer().getHashMarkers().get(860005L).getPosition();
        centreOn(map.mapView, car5, 14);
        MapDriver.shot(main, "map_before_follow");
        Point p = onScreen(map.mapView, car5);
        // Car 5 is tapped just as in the bubble test, and its card's follow button is pressed once
        // the card shows.
        MapDriver.tap(map.mapView, new Point(p.x, p.y - 12));
        AppDriver.waitFor(() -> MapDriver.text(main, R.id.popup_title).length() > 0);
        main.findViewById(R.id.btnMore).performClick();
        AppDriver.waitFor(() -> main.findViewById(R.id.followButton) != null
                && MapDriver.text(main, R.id.carNoNameField).length() > 0);
        main.findViewById(R.id.followButton).performClick();
        MapDriver.settle(300);

        // Follow mode closes the bubble, shows the follow toolbar and keeps only the followed
        // car's marker. It also keeps zoom 14 and adds the track polyline to the map.
        assertTrue(map.isFollowCarMode());
        assertFalse(map.getMapHelper().getInfoWindow().isOpen());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_follow_mode).getVisibility());
        assertEquals(1, map.getCarsRenderer().getHashMarkers().size());
        assertEquals(14, map.mapView.getZoomLevel());
        assertTrue(map.mapView.getOverlays().contains(map.getCarsRenderer().getPolyline()));

        // The car drives off the screen: its track grows and the map goes after it.
        GeoPoint away = new GeoPoint(55.84, 49.11);
        AppDriver.server.reportTracker(860005L, away.getLatitude(), away.getLongitude(), 60, 45);
        // The report far away becomes the track's second point. The loop then gives the map up to
        // 20 rounds of about 200 ms to pan until its box contains that point.
        AppDriver.waitFor(() -> map.getCarsRenderer().getPolyline().getPoints().size() == 2);
        for (int i = 0; i < 20 && !map.mapView.getBoundingBox().contains(away); i++) {
            MapDriver.settle(200);
            MapDriver.shot(main, "map_follow");
        }
        assertTrue(map.mapView.getBoundingBox().contains(away));

        // Back from the background, the points reported meanwhile come from the car's history.
        app.pause().stop();
        // Two reports arrive while the screen is stopped. On resume they must be fetched from the
        // car's history, giving 4 track points, the last near 55.85, 49.13.
        AppDriver.server.reportTracker(860005L, 55.845, 49.12, 50, 45);
        AppDriver.server.reportTracker(860005L, 55.85, 49.13, 40, 45);
        // The user comes back a moment later: the stand-in stamps a second report made in the same
        // millisecond one millisecond on, which a return in that millisecond would not ask for.
        Thread.sleep(50);
        app.restart().resume();
        AppDriver.waitFor(() -> map.getCarsRenderer().getPolyline().getPoints().size() == 4);
        assertTrue(MapDriver.near(new GeoPoint(55.85, 49.13), map.getCarsRenderer().getPolyline().getPoints().get(3)));
        MapDriver.shot(main, "map_follow_track");

        main.findViewById(R.id.btnCancelFollow).performClick();
        // Cancelling brings back all 8 markers, removes the track and shows the usual toolbar.
        AppDriver.waitFor(() -> map.getCarsRenderer().getHashMarkers().size() == 8);
        assertFalse(map.isFollowCarMode());
        assertFalse(map.mapView.getOverlays().contains(map.getCarsRenderer().getPolyline()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
    }

    /** Back after a minute away, the user follows a car before the stores fetched meanwhile are shown. */
    @Test
    public void followingWhileTheRefreshOfAReturnIsUnderWay() throws Exception {
        app = MapDriver.open("demo", "demo");
        MainActivity main = app.get();
        MapFragment map = main.getMapFragment();
        app.pause().stop();
        Field stopped = MapFragment.class.getDeclaredField("onStopTime");
        stopped.setAccessible(true);
        // onStopTime is moved 61 s into the past by reflection, so the resume counts as a return
        // after more than a minute without a real wait.
        stopped.setLong(map, System.currentTimeMillis() - 61000);
        // the refresh's fetch waits in the app's queue until the map is back
        CountDownLatch back = new CountDownLatch(1);
        // This task blocks AsyncTask's serial queue until back opens, so the fetch that the resume
        // queues must wait behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                back.await();
            } catch (InterruptedException ignored) {
            }
        });
        app.restart().resume();
        CountDownLatch fetched = new CountDownLatch(1);
        // This task is queued after the resume, so it runs only once the fetch queued before it
        // has run; the test allows 20 s for that.
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        back.countDown();
        assertTrue(fetched.await(20, TimeUnit.SECONDS));
        // Follow is asked for after the fetch has run but while its refresh may still be on its
        // way to the map. Follow mode and a single marker must still hold.
        main.followCar(5L);
        MapDriver.settle(500);
        assertTrue(map.isFollowCarMode());
        assertEquals(1, map.getCarsRenderer().getHashMarkers().size());
    }

    @Test
    public void zoomButtonsAndMyLocation() throws Exception {
        app = MapDriver.open("demo", "demo");
        MainActivity main = app.get();
        MapFragment map = main.getMapFragment();
        int zoom = map.mapView.getZoomLevel();
        main.findViewById(R.id.btnZoomIn).performClick();
        MapDriver.settle(1000);
        // Each button press gets 1 s of animation; zoom in then zoom out must return to the
        // starting level.
        assertEquals(zoom + 1, map.mapView.getZoomLevel());
        main.findViewById(R.id.btnZoomOut).performClick();
        MapDriver.settle(1000);
        assertEquals(zoom, map.mapView.getZoomLevel());

        // No permission yet: it is asked for; granted with GPS off, the dialog leads to settings.
        main.findViewById(R.id.btnLocation).performClick();
        // Without permission, the location button requests GPS_PERMISSION. The grant is then given
        // through the shadow and delivered by hand, and with GPS off the gps_disabled dialog
        // appears. Its positive button must start location settings.
        assertEquals(MapFragment.GPS_PERMISSION, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.onRequestPermissionsResult(MapFragment.GPS_PERMISSION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.gps_disabled), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapDriver.settle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Back from settings with GPS still off: no second dialog. Back again with it on: no fix yet.
        int dialogs = ShadowDialog.getShownDialogs().size();
        app.pause().resume();
        // Coming back with GPS still off must not show a second dialog, counted by shown dialogs.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        app.pause();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.resume();
        main.findViewById(R.id.btnLocation).performClick();
        // With GPS on but no fix yet, the button shows cant_find_your_location.
        assertEquals(main.getString(R.string.cant_find_your_location), ShadowToast.getTextOfLatestToast());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.81);
        here.setLongitude(49.20);
        here.setTime(System.currentTimeMillis());
        // A fix at 55.81, 49.20 stamped with the current time. After the press and 1 s of
        // settling, the map centre must be within 0.001 degrees of it and the location overlay
        // must hold a position.
        shadowOf(locationManager).simulateLocation(here);
        main.findViewById(R.id.btnLocation).performClick();
        MapDriver.settle(1000);
        MapDriver.shot(main, "map_my_location");
        assertEquals(55.81, map.mapView.getMapCenter().getLatitude(), 0.001);
        assertEquals(49.20, map.mapView.getMapCenter().getLongitude(), 0.001);
        assertNotEquals(null, map.getMapHelper().getLocationOverlay().getMyLocation());
    }
}
