/*
 * Drives the main screen's tag page with Robolectric against servers that are started before each
 * test and stopped after it. Each test logs in through AppDriver and opens the tag page from the
 * drawer. It then ticks rows, searches or uses the toggle-all control, and checks the ticks shown,
 * the toolbar's "active/inactive/total" counters and the number of map markers, waiting where
 * recounts run in the background. tapTag and shown read only the ListView's current children, so
 * they see only rows that are laid out. The last test holds background work behind a latch until
 * the page has been left.
 */
package com.draralor.automap.main;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagsTest {
    @Before
    public void setUp() throws Exception {
        // AsyncTask threads are swapped before the servers start, so a task an earlier test left
        // waiting cannot block this test's tasks.
        Screens.ownAsyncTaskThreads();
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /**
     * The row is matched by its CheckBox text, and contentEquals compares it with the CharSequence
     * from getText. If no laid-out row matches, the method throws AssertionError. performItemClick
     * passes the row's position and adapter id, so the list's item-click listener runs as it would
     * for a real tap.
     */
    static void tapTag(MainActivity main, String name) {
        ListView list = (ListView) main.findViewById(R.id.mTagsListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row is expected to hold a CheckBox; find searches the row depth first and
            // returns the first one it meets.
            if (name.contentEquals(Screens.find(row, CheckBox.class).getText())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                Screens.settle(main);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Renders the visible rows as tag text followed by "+ " when ticked or "- " when not. For
     * example, two rows with only the second ticked give "On route- Night shift+ ", and an empty
     * list gives "".
     */
    static String shown(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.mTagsListView);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = Screens.find(list.getChildAt(i), CheckBox.class);
            s.append(box.getText()).append(box.isChecked() ? "+ " : "- ");
        }
        return s.toString();
    }


    private static void openTags(MainActivity main) {
        main.getNavigationHelper().openMenu();
        Screens.settle(main);
        // The tag page is the entry at index 5 of the navigation_drawer array, and its row is
        // found by that title's text.
        Screens.tapDrawerRow(main, Screens.title(main, 5));
    }

    /**
     * Tags 1 "On route" (cars 1, 2, 7), 2 "Night shift" (1, 5, 8), 3 "Under repair" (3 inactive, 8):
     * a car is shown, and counted once, when any of its ticked tags is; no tick means no filter.
     */
    @Test
    public void tagTicksFilterTheCarsAndCounters() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        AppDriver.follow(main); // "what's new" of the first start
        Screens.settle(main);
        openTags(main);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);

        // Ticking only "Night shift" keeps cars 1, 5 and 8, all of them active: 3/0/3. The map
        // must also hold 3 markers once its background drawing has finished.
        tapTag(main, "Night shift");
        Screens.assertCounters(main, "3/0/3");
        assertEquals(3, Screens.markers(main));

        // The search filters the list, so only the one matching row is a child while the query
        // stands.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        Screens.find(toolbar, SearchView.class).setQuery("repair", false);
        Screens.settle(main);
        assertEquals("Under repair- ", shown(main));
        tapTag(main, "Under repair");
        toolbar.collapseActionView();
        Screens.settle(main);
        // The tick made while searching is kept after the search collapses. The union of cars 1,
        // 5, 8 and 3, 8 is cars 1, 3, 5 and 8, with car 8 counted once: 3 active, 1 inactive (car
        // 3), 4 in total.
        assertEquals("On route- Night shift+ Under repair+ ", shown(main));
        Screens.assertCounters(main, "3/1/4");

        // Unticking "Night shift" leaves "Under repair" alone: cars 3 and 8 give 1/1/2 and 2
        // markers.
        tapTag(main, "Night shift");
        Screens.assertCounters(main, "1/1/2");
        assertEquals(2, Screens.markers(main));

        // Toggle-all: every tag ticked (cars 4 and 6 have none), then none (no filter).
        main.findViewById(R.id.toggleAllTags).performClick();
        Screens.settle(main);
        assertEquals("On route+ Night shift+ Under repair+ ", shown(main));
        Screens.assertText(main, R.id.toggleAllTags, main.getString(R.string.hide_all));
        // All three ticked cover cars 1, 2, 3, 5, 7 and 8: 5 active plus inactive car 3. The
        // button's text switches to hide_all.
        Screens.assertCounters(main, "5/1/6");
        main.findViewById(R.id.toggleAllTags).performClick();
        Screens.settle(main);
        assertEquals("On route- Night shift- Under repair- ", shown(main));
        // No tick means no filter, so all 8 cars are counted again.
        Screens.assertCounters(main, "6/2/8");
        assertEquals(8, Screens.markers(main));

        // The cars list follows the tags too.
        tapTag(main, "Night shift");
        // Back leaves the tag page with "Night shift" still ticked. The cars list is the drawer
        // entry at index 1, and its rows must be exactly the three cars of that tag.
        main.onBackPressed();
        Screens.settle(main);
        main.getNavigationHelper().openMenu();
        Screens.settle(main);
        Screens.tapDrawerRow(main, Screens.title(main, 1));
        assertEquals(Arrays.asList("Автобус 101(А101АА116)", "Фургон 1(К501ОР116)", "Эвакуатор(Т808ТТ116)"),
                CarsListTest.rows(main));
    }

    /** The main screen rebuilt by the system (e.g. after a language change) with the tags open. */
    @Test
    public void tagsWorkAfterTheScreenIsRecreated() throws Exception {
        MainActivity first = AppDriver.login("demo", "demo");
        // A second MainActivity is built from the login screen's intent with its controller kept,
        // so recreate can rebuild it the way the system does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
        MainActivity main = controller.get();
        Screens.settle(main);
        openTags(main);
        main.findViewById(R.id.toggleAllTags).performClick();
        Screens.settle(main);

        controller.recreate();
        // After recreate the controller holds a new instance, so main must be read again; the old
        // instance's views no longer show.
        main = controller.get();
        Screens.settle(main);
        assertEquals("On route+ Night shift+ Under repair+ ", shown(main));
        Screens.assertText(main, R.id.toggleAllTags, main.getString(R.string.hide_all));
        tapTag(main, "Under repair");
        // Ticks and the toggle's text must survive the rebuild. Unticking "Under repair" leaves
        // cars 1, 2, 5, 7 and 8, all active, which gives 5/0/5. The toggle shows show_all again
        // because not every tag is ticked.
        Screens.assertCounters(main, "5/0/5");
        Screens.assertText(main, R.id.toggleAllTags, main.getString(R.string.show_all));
    }

    /** Leaving the tags before they came: the late load must not reach the screen that is gone. */
    @Test
    public void leavingTheTagsBeforeTheyCome() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        AppDriver.follow(main); // "what's new" of the first start
        Screens.settle(main);
        CountDownLatch gate = new CountDownLatch(1);
        ScheduledExecutorService load = AppDriver.held(gate);
        // Work sent through BackgroundExecutor now waits on the latch, so the tag page's load
        // cannot finish before back is pressed.
        BackgroundExecutor.setExecutor(load);
        try {
            openTags(main);
            main.onBackPressed();
            // The latch opens only after the page is left, and drain lets the held work run to its
            // end before the check.
            gate.countDown();
            AppDriver.drain(load);
            Screens.settle(main);
            // An empty last fragment tag shows that navigation ended on the main screen, not on
            // the tag page.
            assertEquals("", main.getNavigationHelper().getLastFragmentTag());
        } finally {
            // BackgroundExecutor's executor is static, so the default is restored in finally;
            // otherwise later tests would keep using the held one.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        }
    }
}
