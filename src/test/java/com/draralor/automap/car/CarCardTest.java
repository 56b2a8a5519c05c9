/*
 * Tests the car card and the gauges, events and note screens it opens, under the Russian locale,
 * so labels, units and on/off words are compared as Russian text. Each test logs in as the demo
 * user through AppDriver, opens a card with CarScreens.openCard, which waits until the phone and
 * address have arrived, and clicks through its buttons. Screens rebuilt after a night-mode switch
 * are found again by their fragment tags. Several tests hold the app's serial task queue with a
 * latch or replace one API call through AppDriver.replace, leave the card early, and check that
 * the fragment stack ends back at the map.
 */
package com.draralor.automap.car;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.adapters.GaugesArrayAdapter;
import com.draralor.automap.fragments.CarFragment;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.network.Api;
import com.draralor.automap.stores.Events;
import com.draralor.automap.stores.StoreManager;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import static com.draralor.automap.car.CarScreens.click;
import static com.draralor.automap.car.CarScreens.openCard;
import static com.draralor.automap.car.CarScreens.text;
import static com.draralor.automap.car.CarScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The car card (data of car 1–3 in stubs/server/data.json) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class CarCardTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    @Test
    public void cardShowsTheCarAndFollowsIt() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        View card = openCard(main, 1);
        // The card's header fields are compared as exact strings, so any change in how the car's
        // number, name, model or groups are joined shows up here.
        assertEquals("А101АА116 Автобус 101", text(card, R.id.carNoNameField));
        assertEquals("ЛИАЗ 5292", text(card, R.id.markModelField));
        assertEquals("ID: 860001", text(card, R.id.glonassIdField));
        assertEquals("Автобусы (Городской транспорт)", text(card, R.id.groupOrgField));
        // Speed and update time follow the server's live data, so only their shape is checked; the
        // update time has two spaces before the clock and one trailing space.
        assertTrue(text(card, R.id.speed).matches("\\d+ км/ч"));
        assertTrue(text(card, R.id.updated).matches("\\d\\d\\.\\d\\d\\.\\d{4}  \\d\\d:\\d\\d:\\d\\d "));
        // the active driver's phone, not the first driver's nor the device's
        assertEquals("+79000000202", text(card, R.id.number));
        assertEquals("ул. Центральная, 12", text(card, R.id.address));

        Map<String, String> fields = new HashMap<>();
        TableLayout table = card.findViewById(R.id.carInfoTable);
        // Each row of the custom-field table holds a label in column 0 and a value in column 1;
        // putting them in a map makes row order irrelevant.
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            fields.put(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(1)).getText().toString());
        }
        Map<String, String> expected = new HashMap<>();
        // The expected date uses the card's own pattern in the test's default time zone, so the
        // expectation holds whatever zone the test runs in.
        expected.put("Дата ТО", new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss ").format(new Date(1767254400000L)));
        expected.put("Страховка оплачена", "Да");
        expected.put("Ответственный", "Петров И. И.");
        assertEquals(expected, fields);

        // The photo loads asynchronously; once its progress bar is GONE, the image container must
        // be visible and hold a drawable.
        waitFor(() -> card.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, card.findViewById(R.id.imageContainer).getVisibility());
        assertNotNull(((ImageView) card.findViewById(R.id.photo)).getDrawable());

        card.findViewById(R.id.followButton).performClick();
        // Follow puts the map into follow-car mode and closes the card; an empty last tag means
        // the fragment stack is back at the map.
        waitFor(() -> main.getMapFragment().isFollowCarMode());
        assertEquals("", main.getNavigationHelper().getLastFragmentTag());
    }

    @Test
    public void gaugesShowTheirValuesByCategory() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        openCard(main, 1);
        View screen = click(main, R.id.gauges);
        ListView list = screen.findViewById(R.id.gaugesList);
        // The list's adapter is set only after the gauges arrive, so a null adapter means they are
        // still loading.
        waitFor(() -> list.getAdapter() != null);
        // The existGauges view is expected hidden once gauges are listed.
        assertEquals(View.GONE, screen.findViewById(R.id.existGauges).getVisibility());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(text(row, R.id.gaugeName));
            assertTrue(text(row, R.id.updateTime).matches("\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            String value = text(row, R.id.gauge_value);
            // The first three gauges show a decimal value; the remaining two show the Russian on
            // or off word, as gaugeValuesAreFormattedByCategory traces for each category.
            assertTrue(value, i < 3 ? value.matches("\\d+\\.\\d+") : value.equals("Вкл.") || value.equals("Выкл."));
        }
        assertEquals(Arrays.asList("Скорость", "Уровень топлива", "Напряжение бортсети", "Зажигание", "Дверь"), names);
        // and still after the system recreated it (here by night mode)
        Activity again = AppDriver.turn(main, "+night");
        // AppDriver.turn recreates the activity with the "+night" qualifier, so the old views are
        // gone and the gauges screen is looked up anew by its tag.
        waitFor(() -> again.getFragmentManager().findFragmentByTag("CarGaugesFragment_").getView() != null);
        ListView listAgain = again.getFragmentManager().findFragmentByTag("CarGaugesFragment_").getView().findViewById(R.id.gaugesList);
        waitFor(() -> listAgain.getAdapter() != null);
        // The rebuilt screen lists the same five gauges.
        assertEquals(5, listAgain.getAdapter().getCount());
    }

    @Test
    public void eventsShowNewestFirstWithAReportedOne() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        // Waits until the server lists this tracker among those the app observes, so the reported
        // event has a receiver.
        waitFor(() -> AppDriver.server.observedCars().contains(860001L));
        AppDriver.server.reportTrackerEvent(860001, 2, "Тревога: проверка");
        Events store = (Events) StoreManager.getInstance().getStore(Stores.EVENTS);
        // Three events: the two from the server's data plus the reported one. The card is opened
        // only once the store holds all three.
        waitFor(() -> store.getEventsByGlonassId(860001L).size() == 3);

        openCard(main, 1);
        View screen = click(main, R.id.events);
        ListView list = screen.findViewById(R.id.eventsList);
        waitFor(() -> list.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.eventName));
        }
        // Newest first: the reported event leads, then the two from the server in their own order.
        assertEquals(Arrays.asList("Тревога: проверка", "Скорость 78 км/ч", "Выезд из зоны «Депо»"), names);
        // Event icons arrive asynchronously, so the first row's icon is waited for and not
        // asserted at once.
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.eventIcon)).getDrawable() != null);
    }

    /** The events screen recreated by the system (here by night mode) still lists the car's events. */
    @Test
    public void eventsStayWhenTheScreenIsRecreated() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        openCard(main, 1);
        click(main, R.id.events);
        Activity again = AppDriver.turn(main, "+night");
        waitFor(() -> again.getFragmentManager().findFragmentByTag("CarEventsFragment_").getView() != null);
        ListView list = again.getFragmentManager().findFragmentByTag("CarEventsFragment_").getView().findViewById(R.id.eventsList);
        waitFor(() -> list.getAdapter() != null);
        // With no reported event in this test, the car has only its two events from the server's
        // data.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void noteShowsTheCarsNote() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        openCard(main, 1);
        View screen = click(main, R.id.note);
        assertEquals("Маршрут 1, выход 3", text(screen, R.id.note));
        // The existDescription placeholder stays hidden when the note has text.
        assertEquals(View.GONE, screen.findViewById(R.id.existDescription).getVisibility());
        // and still after the system recreated it (here by night mode)
        Activity again = AppDriver.turn(main, "+night");
        waitFor(() -> again.getFragmentManager().findFragmentByTag("CarNoteFragment_").getView() != null);
        // After night mode the note screen is rebuilt and must show the same note text.
        assertEquals("Маршрут 1, выход 3", text(again.getFragmentManager().findFragmentByTag("CarNoteFragment_").getView(), R.id.note));
    }

    /** No driver: the device's phone; no device phone either: "no phone"; an empty note: the placeholder. */
    @Test
    public void phoneAndNoteFallBack() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        // Only the phone line of car 2's card is checked here.
        assertEquals("+79000000102", text(openCard(main, 2), R.id.number));
        View note = click(main, R.id.note);
        // Car 2's note is empty, so the placeholder is shown.
        assertEquals(View.VISIBLE, note.findViewById(R.id.existDescription).getVisibility());
        // back to the map, where the next car is chosen
        main.getNavigationHelper().removeFragment();
        main.getNavigationHelper().removeFragment();
        assertEquals("Телефон не указан", text(openCard(main, 3), R.id.number));
    }

    /** The photo and the driver's phone arriving after the user left the card must not touch its views. */
    @Test
    public void leavingTheCardBeforeItsPhotoArrives() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        // the driver lookup waits behind this task in the app's queue
        CountDownLatch lookup = new CountDownLatch(1);
        // The latch task occupies AsyncTask.SERIAL_EXECUTOR, so every task queued after it, the
        // card's driver lookup included, waits until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                lookup.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The card is opened directly, not through openCard, whose waitFor advances the looper
        // clock and would let Picasso deliver the photo.
        main.getNavigationHelper().setFragment(CarFragment.newInstance(1L), true);
        View card = CarScreens.top(main);
        // turning the looper without its clock: Picasso delivers nothing yet
        AppDriver.waitFor(() -> !text(card, R.id.speed).isEmpty() && !text(card, R.id.address).isEmpty());
        // Leaves the card while the driver lookup and the photo are still pending.
        main.getNavigationHelper().removeFragment();
        lookup.countDown();
        // pass runs the looper with its clock going for 1.5 s, giving the late photo and phone
        // time to reach the removed card.
        CarScreens.pass(1500);
        // The stack is still at the map after the late deliveries, with nothing thrown in the
        // looper.
        assertEquals("", main.getNavigationHelper().getLastFragmentTag());
    }

    /** The address arriving (from a slow server) after the user left the card must not touch its views. */
    @Test
    public void leavingTheCardBeforeItsAddressArrives() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        CountDownLatch answer = new CountDownLatch(1);
        // The replacement ignores the real call and its arguments and answers only after the latch
        // is released.
        AppDriver.replace("getAddress", (real, request, args) -> {
            // a socket read: leaving the card does not interrupt it
            while (answer.getCount() > 0) LockSupport.parkNanos(1000000);
            // An empty list: the address answer arrives but holds no address.
            return new ArrayList<>();
        });
        try {
            main.getNavigationHelper().setFragment(CarFragment.newInstance(1L), true);
            View card = CarScreens.top(main);
            // Waits for the phone only, since the address stays blocked.
            AppDriver.waitFor(() -> !text(card, R.id.number).isEmpty());
            main.getNavigationHelper().removeFragment();
            answer.countDown();
            // Half a second of looper time lets the late, empty address answer reach the removed
            // card.
            CarScreens.pass(500);
            assertEquals("", main.getNavigationHelper().getLastFragmentTag());
        } finally {
            // In finally, so it runs even when an assertion fails.
            Api.deleteService();
        }
    }

    /** The car comes but its custom fields fail: the card says so and closes, as when the car fails. */
    @Test
    public void customFieldsFailing() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        AppDriver.replace("getCustomfields", (real, request, args) -> {
            // Each getCustomfields call fails as with no connection, while the car itself still
            // loads.
            throw new NoConnectionException();
        });
        try {
            main.getNavigationHelper().setFragment(CarFragment.newInstance(1L), true);
            waitFor(() -> main.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
            CarScreens.pass(500);
            // After the toast the card has closed and the stack is back at the map.
            assertEquals("", main.getNavigationHelper().getLastFragmentTag());
        } finally {
            Api.deleteService();
        }
    }

    /** Analog value, on/off of a digital (or analog-to-digital) gauge with its inversion, missing values. */
    @Test
    public void gaugeValuesAreFormattedByCategory() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        // Single-quoted JSON works because Gson's fromJson reads leniently; category 2 entries are
        // named a and category 1 entries d.
        String[] json = {
                "{'categoryId':2,'name':'a','analog':12.5,'updateData':0}",
                "{'categoryId':2,'name':'a'}",
                "{'categoryId':2,'name':'a','analog':3.0,'analogToDin':true,'din':true}",
                "{'categoryId':1,'name':'d','din':true}",
                "{'categoryId':1,'name':'d','din':true,'dinInvert':true}",
                "{'categoryId':1,'name':'d','din':false,'dinInvert':true}",
                "{'categoryId':1,'name':'d'}"};
        List<Gauge> gauges = new ArrayList<>();
        for (String g : json) gauges.add(new Gson().fromJson(g, Gauge.class));
        // The adapter is built on its own, not through a screen, so each row is formatted without
        // a server.
        GaugesArrayAdapter adapter = new GaugesArrayAdapter(main, gauges);
        ListView parent = new ListView(main);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < gauges.size(); i++) values.add(text(adapter.getView(i, null, parent), R.id.gauge_value));
        // 12.5 prints as is and a missing analog value as 0; analogToDin with din true gives on;
        // din true gives on, inverted gives off; din false inverted gives on; a missing din gives
        // " - ".
        assertEquals(Arrays.asList("12.5", "0", "Вкл.", "Вкл.", "Выкл.", "Вкл.", " - "), values);
        // updateData 0 is formatted as epoch 0 in the default zone; a gauge without updateData
        // shows the horizontal bar U+2015.
        assertEquals(new SimpleDateFormat("dd.MM HH:mm:ss").format(new Date(0)), text(adapter.getView(0, null, parent), R.id.updateTime));
        assertEquals("\u2015", text(adapter.getView(1, null, parent), R.id.updateTime));
    }
}
