/*
 * Robolectric tests of the cars list on the main screen, run against servers AppDriver starts and
 * stops around each test. The helpers read the list's visible rows, type into the toolbar's
 * SearchView and tap the top row. assertMapShows then checks the map against the car store, the
 * renderer's markers and the navigation state. The second test routes AsyncTask work through an
 * executor held by a latch, so the list can be left before its load finishes.
 */
package com.draralor.automap.main;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.stores.StoreManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The cars list: search, the show-inactive switch, a tap showing the car on the map; and the same
 * list as a search-only overlay from the map's search.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarsListTest {
    @Before
    public void setUp() throws Exception {
        Screens.ownAsyncTaskThreads();
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /** The car names the list shows. */
    static List<String> rows(MainActivity main) {
        // Reads only the row views the ListView has laid out, not its adapter, so it sees what the
        // screen shows; each row's first TextView holds the name.
        ListView list = (ListView) main.findViewById(R.id.carsListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(Screens.find(list.getChildAt(i), TextView.class).getText().toString());
        }
        return names;
    }

    private static void search(MainActivity main, String query) {
        // false sets the text without submitting it, so the list has to filter as the query is
        // typed.
        Screens.find(main.findViewById(R.id.toolbar), SearchView.class).setQuery(query, false);
        Screens.settle(main);
    }

    private static void tapFirstRow(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.carsListView);
        // Clicks position 0 with id 0, as a tap on the top result would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Screens.settle(main);
    }

    /** The map is centred on the car, close up, with the car's bubble open. */
    private static void assertMapShows(MainActivity main, long carId) throws Exception {
        Screens.markers(main);
        // The car comes from the shared cars store by id, but its marker is keyed by the car's
        // GLONASS id in the renderer's map.
        Car car = (Car) StoreManager.getInstance().getStore(Stores.CARS).getById(carId);
        MapFragment map = main.getMapFragment();
        MarkerWrapper marker = map.getCarsRenderer().getHashMarkers().get(car.getGlonassId());
        IGeoPoint center = map.mapView.getMapCenter();
        // A 1e-4 degree tolerance allows for rounding in the map centre.
        assertEquals(marker.getPosition().getLatitude(), center.getLatitude(), 1e-4);
        assertEquals(marker.getPosition().getLongitude(), center.getLongitude(), 1e-4);
        assertEquals(14, map.mapView.getZoomLevel());
        assertTrue(marker.getInfoWindow().isOpen());
        // An empty tag and a hidden mainContainer mean the list was closed to reveal the map.
        assertEquals("", main.getNavigationHelper().getLastFragmentTag());
        assertEquals(View.GONE, main.findViewById(R.id.mainContainer).getVisibility());
    }

    @Test
    public void listSearchSwitchAndTapShowTheCar() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        AppDriver.follow(main); // "what's new" of the first start
        Screens.settle(main);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);

        main.getNavigationHelper().openMenu();
        Screens.settle(main);
        Screens.tapDrawerRow(main, Screens.title(main, 1));
        // Drawer entry 1 is the cars list; all 8 demo cars show before the switch.
        assertEquals(8, rows(main).size());

        // Inactive cars (no fix for 45 min and more) leave the list and the map.
        main.findViewById(R.id.showInactive).performClick();
        Screens.settle(main);
        // The 8 rows drop to these 6, and the map drops to 6 markers, so the list and the map
        // filter together.
        assertEquals(Arrays.asList("Автобус 101(А101АА116)", "Автобус 102(А102АА116)", "Дежурная машина(Е404КХ116)",
                "Фургон 1(К501ОР116)", "Курьер 7(М707СВ116)", "Эвакуатор(Т808ТТ116)"), rows(main));
        assertEquals(6, Screens.markers(main));

        // Expands the toolbar search before a query can be set.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        search(main, "фургон");
        assertEquals(Arrays.asList("Фургон 1(К501ОР116)"), rows(main));
        tapFirstRow(main);
        // The single match is car 5.
        assertMapShows(main, 5);

        // The map's own search slides the list up with its search open; a tap shows the car.
        main.getMapFragment().getMapHelper().closeInfoWindow();
        // Menu.FIRST is the id of the map's own search item. It opens the list as CarsFragment_
        // with its search already expanded.
        toolbar.getMenu().performIdentifierAction(Menu.FIRST, 0);
        Screens.settle(main);
        assertEquals("CarsFragment_", main.getNavigationHelper().getLastFragmentTag());
        assertTrue(toolbar.hasExpandedActionView());
        search(main, "курьер");
        assertEquals(Arrays.asList("Курьер 7(М707СВ116)"), rows(main));
        tapFirstRow(main);
        // Car 7 must be shown in the same way as car 5 was.
        assertMapShows(main, 7);
        AppDriver.screenshot(main, "main_car_shown");
    }

    /** Leaving the list before its cars came: they must not reach the list that is gone. */
    @Test
    public void leavingTheListBeforeItsCarsCome() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        AppDriver.follow(main); // "what's new" of the first start
        Screens.settle(main);
        // The latch keeps the list's load from running: AsyncTasks go to the executor that
        // AppDriver.held builds around the gate.
        CountDownLatch gate = new CountDownLatch(1);
        ScheduledExecutorService load = AppDriver.held(gate);
        ShadowPausedAsyncTask.overrideExecutor(load);
        main.getNavigationHelper().openMenu();
        Screens.settle(main);
        Screens.tapDrawerRow(main, Screens.title(main, 1));
        // Back is pressed while the load is still held, so the list is gone before its cars
        // arrive.
        main.onBackPressed();
        // Only now may the load run; drain lets its queued work finish so any late delivery
        // happens before the asserts.
        gate.countDown();
        AppDriver.drain(load);
        Screens.settle(main);
        // The map stays current, so the late result neither reopened the list nor broke
        // navigation.
        assertEquals("", main.getNavigationHelper().getLastFragmentTag());
    }
}
