/*
 * Robolectric tests of the organisations and groups screens, where ticking boxes chooses which
 * cars the map shows. box and tapRow find a laid-out list row by the text of its CheckBox. state
 * reads an organisation's selection State from the shared store. NavigationTest also uses tapRow.
 * Each test opens drawer entry 2, then checks Screens' counters, marker counts and the show all /
 * hide all labels after each tick.
 */
package com.draralor.automap.main;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.enums.State;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.StoreManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrganizationsTest {
    @Before
    public void setUp() throws Exception {
        Screens.ownAsyncTaskThreads();
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /** The checkbox of the list row that shows this name. */
    static CheckBox box(MainActivity main, int listId, String name) {
        ListView list = (ListView) main.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = Screens.find(list.getChildAt(i), CheckBox.class);
            // contentEquals compares against the CharSequence that getText returns, which need not
            // be a String.
            if (name.contentEquals(box.getText())) {
                return box;
            }
        }
        // Fails with the missing name instead of a null pointer further on.
        throw new AssertionError("no row " + name);
    }

    static void tapRow(MainActivity main, int listId, String name) {
        ListView list = (ListView) main.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(Screens.find(row, CheckBox.class).getText())) {
                // Passes the adapter's own item id for the position, so the list's item listener
                // gets what a real tap gives it.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                Screens.settle(main);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static State state(long orgId) {
        // The store result is cast to Organization; getSelected is the three-way State that the
        // organisation's box reflects.
        return ((Organization) StoreManager.getInstance().getStore(Stores.ORGANIZATIONS).getById(orgId)).getSelected();
    }


    private static MainActivity openOrganizations() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        AppDriver.follow(main); // "what's new" of the first start
        Screens.settle(main);
        main.getNavigationHelper().openMenu();
        Screens.settle(main);
        // Drawer entry 2 is the organisations list.
        Screens.tapDrawerRow(main, Screens.title(main, 2));
        return main;
    }

    @Test
    public void organisationAndGroupTicksMoveTheMapAndCounters() throws Exception {
        MainActivity main = openOrganizations();
        // The last counter figure matches the marker counts asserted below: 8, then 5 once
        // Delivery Service's 3 cars go, then 3 once the 2 buses go.
        Screens.assertCounters(main, "6/2/8");

        // Delivery Service (cars 5-7) off the map.
        box(main, R.id.organizationsList, "Delivery Service").performClick();
        Screens.settle(main);
        Screens.assertCounters(main, "4/1/5");
        assertEquals(5, Screens.markers(main));
        // The all-organisations toggle offers show all as soon as not everything is shown.
        Screens.assertText(main, R.id.toggleAllOrganizations, main.getString(R.string.show_all));

        // City Transport's buses (cars 1, 2) off the map.
        tapRow(main, R.id.organizationsList, "City Transport");
        box(main, R.id.groupsList, "Buses").performClick();
        Screens.settle(main);
        Screens.assertCounters(main, "2/1/3");
        assertEquals(3, Screens.markers(main));

        // Back in the list the organisation shows as partly ticked.
        main.onBackPressed();
        Screens.settle(main);
        // The box stays checked while only some groups are shown; only the State tells the partial
        // case apart.
        assertTrue(box(main, R.id.organizationsList, "City Transport").isChecked());
        assertEquals(State.SELECTED_NOT_ALL, state(1));
        AppDriver.screenshot(main, "main_organizations");

        // "Show all" brings every car back.
        main.findViewById(R.id.toggleAllOrganizations).performClick();
        // Show all restores the full counters and all 8 markers, and the toggle flips to hide all.
        Screens.settle(main);
        Screens.assertCounters(main, "6/2/8");
        assertEquals(8, Screens.markers(main));
        Screens.assertText(main, R.id.toggleAllOrganizations, main.getString(R.string.hide_all));
    }

    /**
     * An organisation is SELECTED_ALL, SELECTED_NOT_ALL or NOT_SELECTED as its groups are ticked,
     * and the organisations' "show all / hide all" follows (results 13 / 14 of GroupsFragment).
     */
    @Test
    public void organisationStateFollowsGroupTicks() throws Exception {
        MainActivity main = openOrganizations();
        tapRow(main, R.id.organizationsList, "Delivery Service");
        String showAll = main.getString(R.string.show_all), hideAll = main.getString(R.string.hide_all);
        // Every group is shown at first, so the groups' toggle offers hide all.
        Screens.assertText(main, R.id.showAllGroupsCheckBox, hideAll);

        box(main, R.id.groupsList, "Vans").performClick();
        Screens.settle(main);
        // With one group off, organisation 2 is partly selected and the groups' toggle offers show
        // all.
        assertEquals(State.SELECTED_NOT_ALL, state(2));
        Screens.assertText(main, R.id.showAllGroupsCheckBox, showAll);

        box(main, R.id.groupsList, "Couriers").performClick();
        Screens.settle(main);
        // With both groups off the counters are 4/1/5, the same as unticking Delivery Service in
        // the first test, and the organisations' toggle reads show all.
        assertEquals(State.NOT_SELECTED, state(2));
        Screens.assertCounters(main, "4/1/5");
        Screens.assertText(main, R.id.toggleAllOrganizations, showAll);

        main.findViewById(R.id.showAllGroupsCheckBox).performClick();
        Screens.settle(main);
        // The groups' show all returns the organisation to SELECTED_ALL and the counters to 6/2/8.
        assertEquals(State.SELECTED_ALL, state(2));
        Screens.assertText(main, R.id.showAllGroupsCheckBox, hideAll);
        Screens.assertCounters(main, "6/2/8");
        Screens.assertText(main, R.id.toggleAllOrganizations, hideAll);
    }
}
