/*
 * Checks that tracker reports pushed by the server reach the Cars and Events stores through the
 * map's socket. setUp starts the servers, logs in and waits until the server has eight observed
 * cars, so each test pushes only once every car is subscribed. Each test then sends a report,
 * waits for the store to change and checks the stored fields.
 */
package com.draralor.automap.webSocket;

import com.draralor.automap.AppDriver;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Events;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.CarsActiveChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A tracker reports to the stand-in server; the map's socket hands the pushes on to the stores. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
    /**
     * Kept so a test can reach the map fragment's statistics.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        mMain = AppDriver.login("demo", "demo");
        // The map subscribes every car of the store once its socket is open.
        AppDriver.waitFor(() -> AppDriver.server.observedCars().size() == 8);
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    @Test
    public void carUpdatesReachTheCarsStore() throws Exception {
        Cars cars = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
        // Car 3 was last seen 300 minutes ago: its group 2 has one active car of two.
        assertEquals(1, AppDriver.server.reportTracker(860003L, 55.8111, 49.1222, 40, 90));
        AppDriver.waitFor(() -> cars.getCarByGlonassId(860003L).getLat() == 55.8111);
        Car car = cars.getCarByGlonassId(860003L);
        assertEquals(49.1222, car.getLon(), 1e-9);
        assertEquals(Integer.valueOf(90), car.getDirection());
        // lastUpdate must be the time the push arrived, within a minute.
        assertTrue(System.currentTimeMillis() - car.getLastUpdate() < 60000);

        // What the map's timer does on its next tick.
        CarsActiveChecker.check();
        mMain.getMapFragment().getCarsStatistics().setCountCarsGroups();
        Group group = (Group) StoreManager.getInstance().getStore(Stores.GROUPS).getById(2L);
        assertEquals(2, group.getActive());
        assertEquals(0, group.getInactive());
    }

    @Test
    public void eventUpdatesReachTheEventsStore() throws Exception {
        Events events = (Events) StoreManager.getInstance().getStore(Stores.EVENTS);
        // The count is read before the push so the new event is expected at index before, the end
        // of the list.
        int before = events.getEventsByGlonassId(860001L).size();
        assertEquals(1, AppDriver.server.reportTrackerEvent(860001L, 2, "Test alarm"));
        AppDriver.waitFor(() -> events.getEventsByGlonassId(860001L).size() == before + 1);
        Event event = events.getEventsByGlonassId(860001L).get(before);
        assertEquals("Test alarm", event.getInfo());
        assertEquals(Long.valueOf(2), event.getEventId());
    }
}
