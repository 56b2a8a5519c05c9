/*
 * Robolectric tests of the main screen's navigation on a handset and on tablet configurations,
 * with servers started and stopped around each test. Each test opens the main screen, then drives
 * NavigationHelper through drawer rows, Back, the tablet's toggle, its icon list or synthetic
 * flings. The checks cover the screen tag NavigationHelper reports, the action bar title and
 * container visibility. SCREENS maps entries 1 to 6 to their tags; entry 0 is the map, which
 * clears the tag. The last test turns a tablet between orientations and checks that the open
 * screen, the zoom and the centre survive.
 */
package com.draralor.automap.main;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.fragments.NavigationHelper;
import com.draralor.automap.graphics.MainSlidingPaneLayout;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer of the main screen leads to its 7 screens, and Back (or the tablet's toggle) leads
 * back to the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {
    /** The screens of drawer entries 1..6, by the tags NavigationHelper stacks them under. */
    private static final String[] SCREENS = {"CarsFragment_", "OrganizationsFragment_", "CommonReportsFragment",
            "GroupsLayersFragment_", "TagsFragment_", "AboutFragment"};

    @Before
    public void setUp() throws Exception {
        Screens.ownAsyncTaskThreads();
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /**
     * Shared start of all three tests, leaving the demo account's map and drawer ready.
     */
    private static MainActivity openMainScreen() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        AppDriver.follow(main); // "what's new" of the first start
        Screens.settle(main);
        return main;
    }

    @Test
    public void drawerOpensEachScreenAndBackReturnsToTheMap() throws Exception {
        MainActivity main = openMainScreen();
        NavigationHelper nav = main.getNavigationHelper();
        View screens = main.findViewById(R.id.mainContainer);
        // Row i maps to SCREENS[i - 1]; for example, i = 1 opens CarsFragment_ and i = 6 opens
        // AboutFragment.
        for (int i = 1; i <= 6; i++) {
            nav.openMenu();
            Screens.settle(main);
            Screens.tapDrawerRow(main, Screens.title(main, i));
            assertEquals(SCREENS[i - 1], nav.getLastFragmentTag());
            // The action bar takes the drawer row's title.
            assertEquals(Screens.title(main, i), main.getSupportActionBar().getTitle().toString());
            // mainContainer holds the opened screen over the map: visible while a screen is open,
            // GONE on the map.
            assertEquals(View.VISIBLE, screens.getVisibility());
            // Choosing a row also closes the drawer.
            assertFalse(nav.isMenuOpened());

            main.onBackPressed();
            Screens.settle(main);
            // Back from a first-level screen empties the tag, which means the map is showing.
            assertEquals("", nav.getLastFragmentTag());
            assertEquals(View.GONE, screens.getVisibility());
        }

        // A screen opened from another one is left by Back to that one; the map entry closes all.
        nav.openMenu();
        Screens.settle(main);
        Screens.tapDrawerRow(main, Screens.title(main, 2));
        // Tapping an organisation stacks its groups screen on top of the organisations screen.
        OrganizationsTest.tapRow(main, R.id.organizationsList, "City Transport");
        assertEquals("GroupsFragment_", nav.getLastFragmentTag());
        main.onBackPressed();
        Screens.settle(main);
        assertEquals("OrganizationsFragment_", nav.getLastFragmentTag());
        nav.openMenu();
        Screens.settle(main);
        // Row 0 is the map; it drops both stacked screens at once.
        Screens.tapDrawerRow(main, Screens.title(main, 0));
        assertEquals("", nav.getLastFragmentTag());
        assertEquals(View.GONE, screens.getVisibility());

        // Back closes an open drawer before anything else.
        nav.openMenu();
        Screens.settle(main);
        // With the drawer open, Back only closes it and must not finish the activity.
        main.onBackPressed();
        Screens.settle(main);
        assertFalse(nav.isMenuOpened());
        assertFalse(main.isFinishing());
    }

    /**
     * The sw720dp landscape configuration gives the layout with the icon column and the toggle.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void tabletMiniDrawerAndToggle() throws Exception {
        MainActivity main = openMainScreen();
        NavigationHelper nav = main.getNavigationHelper();
        ImageView toggle = (ImageView) main.findViewById(R.id.toggle);
        // The pane holding the screens' container (the drawer holds another leftsideContainer).
        View pane = (View) main.findViewById(R.id.container).getParent();

        // With no screen open the toggle opens and closes the full drawer beside the icons.
        assertFalse(nav.isMenuOpened());
        // One click opens the full drawer and the next closes it.
        toggle.performClick();
        Screens.settle(main);
        assertTrue(nav.isMenuOpened());
        toggle.performClick();
        Screens.settle(main);
        assertFalse(nav.isMenuOpened());
        // A fling near the icons opens it when it goes right, not when it goes left.
        MainSlidingPaneLayout sliding = Screens.find(main.getWindow().getDecorView(), MainSlidingPaneLayout.class);
        // Right to left, from x 150 to 20, leaves the drawer closed; left to right, from 20 to
        // 150, opens it.
        fling(main, sliding, 150, 20);
        assertFalse(nav.isMenuOpened());
        fling(main, sliding, 20, 150);
        assertTrue(nav.isMenuOpened());
        // Closes the drawer again before the icons are tried.
        toggle.performClick();
        Screens.settle(main);

        // An icon opens its screen in the side pane; the toggle, now an arrow, closes it.
        RecyclerView icons = Screens.find(main.findViewById(R.id.second), RecyclerView.class);
        for (int i = 1; i <= 6; i++) {
            // Icon position i opens the same screen as drawer row i, so SCREENS[i - 1] applies
            // here too.
            icons.findViewHolderForAdapterPosition(i).itemView.performClick();
            Screens.settle(main);
            assertEquals(SCREENS[i - 1], nav.getLastFragmentTag());
            // Screens open in the side pane, the parent of R.id.container, rather than in
            // mainContainer.
            assertEquals(View.VISIBLE, pane.getVisibility());
            // getCreatedFromResId names the resource the toggle shows: the left arrow while a
            // screen is open, ic_menu after it closes.
            assertEquals(R.drawable.ic_arrow_left_white_24dp, shadowOf(toggle.getDrawable()).getCreatedFromResId());

            // With a screen open, the toggle closes that screen rather than the drawer.
            toggle.performClick();
            Screens.settle(main);
            assertEquals("", nav.getLastFragmentTag());
            assertEquals(View.GONE, pane.getVisibility());
            assertEquals(R.drawable.ic_menu, shadowOf(toggle.getDrawable()).getCreatedFromResId());
            assertFalse(nav.isMenuOpened());
        }
        AppDriver.screenshot(main, "main_tablet");
    }

    /**
     * Sends one DOWN, four MOVEs and one UP along a horizontal line at half the view's height, 10
     * ms apart, with the UP 50 ms after the DOWN. Each MOVE is (toX - fromX) * i / 4 past fromX;
     * for 20 to 150 the MOVEs fall at 52.5, 85, 117.5 and 150. settle then lets any slide the
     * gesture started finish.
     */
    private static void fling(MainActivity main, View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
        Screens.settle(main);
    }

    /** Turned upright a tablet takes the handset form, the open screen and the map kept; turned back the side pane returns. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void turningATabletRebuildsTheNavigation() throws Exception {
        // The test starts in xlarge landscape; the turns below add the +port and +land qualifiers
        // to that configuration.
        MainActivity main = openMainScreen();
        NavigationHelper nav = main.getNavigationHelper();
        // The map centre and zoom are kept so they can be compared after each turn.
        MapView map = main.getMapFragment().mapView;
        IGeoPoint centre = map.getMapCenter();
        int zoom = map.getZoomLevel();
        // Icon position 1 opens CarsFragment_, which is SCREENS[0].
        Screens.find(main.findViewById(R.id.second), RecyclerView.class).findViewHolderForAdapterPosition(1).itemView.performClick();
        Screens.settle(main);

        AppDriver.turn(main, "+port");
        Screens.settle(main);
        AppDriver.screenshot(main, "main_tablet_portrait");
        assertEquals(SCREENS[0], nav.getLastFragmentTag());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainContainer).getVisibility());
        // The upright form has no toggle view at all.
        assertNull(main.findViewById(R.id.toggle));
        // Fetched again after the turn, so the checks read the map of the current layout.
        map = main.getMapFragment().mapView;
        assertEquals(zoom, map.getZoomLevel());
        // Only the latitude is compared, within 1e-4.
        assertEquals(centre.getLatitude(), map.getMapCenter().getLatitude(), 1e-4);
        nav.openMenu();
        Screens.settle(main);
        assertTrue(nav.isMenuOpened());
        nav.closeMenu();
        Screens.settle(main);

        AppDriver.turn(main, "+land");
        Screens.settle(main);
        AppDriver.screenshot(main, "main_tablet_landscape");
        assertEquals(SCREENS[0], nav.getLastFragmentTag());
        // Back in landscape, the cars screen returns to the side pane instead of mainContainer,
        // and the toggle shows the arrow for an open screen.
        assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.container).getParent()).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mainContainer).getVisibility());
        assertEquals(R.drawable.ic_arrow_left_white_24dp, shadowOf(((ImageView) main.findViewById(R.id.toggle)).getDrawable()).getCreatedFromResId());
        assertEquals(zoom, main.getMapFragment().mapView.getZoomLevel());
    }
}
