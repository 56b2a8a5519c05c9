package com.draralor.automap.stores;

import com.draralor.automap.AppDriver;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.Tag;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;

import com.draralor.automap.activities.MainActivity;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stores as the login loads them from the stand-in server, and as the screens ask for them later. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    private static Store store(Stores s) {
        return StoreManager.getInstance().getStore(s);
    }

    /** Group counts of data.json's cars: stay-active 15 min, cars seen 1, 4, 300, 0, 2, 45, 6, 12 min ago. */
    @Test
    public void loginPreloadsTheStoresWithTheirDependenciesAndCountsByStayActive() throws Exception {
        AppDriver.login("demo", "demo");
        for (Stores s : new Stores[]{Stores.ICONS, Stores.CARS, Stores.GROUPS, Stores.ORGANIZATIONS, Stores.EVENTS}) {
            assertTrue(s + " ready", StoreManager.getInstance().isStoreReady(s));
        }
        assertEquals(8, store(Stores.CARS).size());
        // Cars complete against the icons store: icon 3 is a 3D strip.
        assertEquals(Integer.valueOf(1), ((Cars) store(Stores.CARS)).getCarByGlonassId(860003L).getIconType());
        assertEquals(15 * 60000L, Prefs.getStayActive());
        int[][] expected = {{2, 0, 2}, {1, 1, 2}, {1, 0, 1}, {1, 1, 2}, {1, 0, 1}};
        for (int i = 0; i < expected.length; i++) {
            Group g = (Group) store(Stores.GROUPS).getById((long) (i + 1));
            assertEquals("group " + (i + 1), expected[i][0] + "/" + expected[i][1] + "/" + expected[i][2],
                    g.getActive() + "/" + g.getInactive() + "/" + g.getTotal());
        }
    }

    @Test
    public void loginCooksTheIconsOfTheCars() throws Exception {
        AppDriver.login("demo", "demo");
        for (int id = 1; id <= 4; id++) {
            for (int state = 0; state < 3; state++) {
                assertTrue("icon " + id + "/" + state, new File(Utils.getIconPath(id, state)).isFile());
            }
        }
        assertEquals(Long.valueOf(1738368000000L), Prefs.getETag());
    }

    @Test
    public void everyStoreLoadsWhenAScreenAsksForIt() throws Exception {
        AppDriver.login("demo", "demo");
        for (Stores s : Stores.values()) {
            Store store = store(s);
            assertTrue(s + " ready", store.getReady());
            assertFalse(s + " empty", store.isEmpty());
        }
        // Tags count the tagged cars by the state the map's timer gave them: tag 3 is on cars 3 (inactive) and 8.
        AppDriver.waitFor(() -> ((Cars) store(Stores.CARS)).getCarByGlonassId(860003L).getActiveState() != -1);
        StoreManager.getInstance().fetchStore(Stores.TAGS);
        Tag tag = (Tag) store(Stores.TAGS).getById(3L);
        assertEquals(1 + "/" + 1, tag.taggedActiveCars + "/" + tag.taggedUnactiveCars);
    }

    /** A thread that waits for a store while its fetch runs is let go when the fetch completes. */
    @Test
    public void aStoreReleasesThoseWaitingDuringItsFetch() throws Exception {
        AppDriver.login("demo", "demo");
        for (Store s : new Store[]{new Organizations(RuntimeEnvironment.getApplication()), new Tags(RuntimeEnvironment.getApplication())}) {
            Thread waiter = new Thread(() -> {
                try {
                    s.await();
                } catch (InterruptedException ignored) {
                }
            });
            waiter.start();
            AppDriver.waitFor(() -> waiter.getState() == Thread.State.WAITING);
            s.fetch();
            s.complete();
            waiter.join(5000);
            assertFalse(s + " waiter", waiter.isAlive());
        }
    }

    /** A car with a tag the tag list lacks: the tags still load and count the cars. */
    @Test
    public void aTagMissingFromTheListDoesNotKeepTheTagsFromLoading() throws Exception {
        AppDriver.restartServerWith(data -> data.getAsJsonArray("cars").get(2).getAsJsonObject().getAsJsonArray("tagsIds").add(99));
        AppDriver.login("demo", "demo");
        AppDriver.waitFor(() -> ((Cars) store(Stores.CARS)).getCarByGlonassId(860003L).getActiveState() != -1);
        StoreManager.getInstance().fetchStore(Stores.TAGS);
        assertEquals(3, store(Stores.TAGS).size());
        Tag tag = (Tag) store(Stores.TAGS).getById(3L);
        assertEquals(1 + "/" + 1, tag.taggedActiveCars + "/" + tag.taggedUnactiveCars);
    }

    /** Cars.complete: a car without an icon of its own gets icon 1. */
    @Test
    public void aCarWithoutAnIconGetsIconOne() throws Exception {
        AppDriver.restartServerWith(data -> data.getAsJsonArray("cars").get(2).getAsJsonObject().remove("iconIndex"));
        AppDriver.login("demo", "demo");
        Car car = ((Cars) store(Stores.CARS)).getCarByGlonassId(860003L);
        assertEquals(Integer.valueOf(1), car.getIconId());
        assertEquals(Integer.valueOf(0), car.getIconType());
    }

    /** With no icons Cars.complete throws; the login must still end with every store loaded. */
    @Test
    public void aStoreThatFailsToCompleteDoesNotHoldUpTheLogin() throws Exception {
        AppDriver.restartServerWith(data -> data.add("icons", new JsonArray()));
        MainActivity m = AppDriver.login("demo", "demo");
        assertEquals(2, ((Group) store(Stores.GROUPS).getById(1L)).getActive());
        // The map draws every car, with the bundled icons for those the server has no picture of.
        AppDriver.waitFor(() -> m.getMapFragment().getCarsRenderer().getHashMarkers().size() == 8);
    }
}
