/*
 * Drives the car card's reporting intervals end to end against servers that are started before
 * each test and stopped after it. Each test logs in and opens a car's intervals list through
 * intervals(). It then picks a row with choose() or report(). The row either starts the report
 * activity, whose intent carries the car id and the interval bounds, or shows a toast when the
 * period has no routes. One test changes the default time zone, and tearDown puts back the zone
 * captured when the test instance was built.
 */
package com.draralor.automap.car;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draralor.automap.AppDriver;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.ReportActivity;
import com.draralor.automap.activities.ReportActivity_;
import com.draralor.automap.fragments.IntervalsReportsFragment;
import com.draralor.automap.models.CarHistory;
import com.draralor.automap.models.reports.GraphicalReport;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import androidx.test.platform.app.InstrumentationRegistry;

import static com.draralor.automap.car.CarScreens.click;
import static com.draralor.automap.car.CarScreens.openCard;
import static com.draralor.automap.car.CarScreens.text;
import static com.draralor.automap.car.CarScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car card's intervals and the graphical report of one (car 1 has 3 days of track, car 3 none in the last 5 hours). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class IntervalsReportTest {
    /**
     * These are row positions in the intervals list, not durations. The first test checks that
     * position 0 is the two-hour row and position 3 the last-day row, out of 12 rows. The midnight
     * test treats position 11 as the seven-day row.
     */
    private static final int TWO_HOURS = 0, LAST_DAY = 3, SEVEN_DAYS = 11;
    /**
     * Captured when the instance is constructed, before any test body runs, so tearDown can undo
     * the zone change made in intervalsEndNowOrAtMidnight.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
        // Restored after the servers stop, so every later test computes local midnight in the
        // original zone.
        TimeZone.setDefault(mZone);
    }

    /** Opens the intervals of the car's card. */
    static ListView intervals(MainActivity main, long carId) throws Exception {
        openCard(main, carId);
        // click returns the view shown after the reports button is pressed, and the list is looked
        // up inside that view, so the card must already be open.
        return click(main, R.id.reportsButton).findViewById(R.id.timesList);
    }

    /**
     * Builds the row view with the adapter and passes the position as both position and id. This
     * fires the list's item click listener the way a tap on the row would.
     */
    static void choose(ListView times, int position) {
        times.performItemClick(times.getAdapter().getView(position, null, times), position, position);
    }

    /** Chooses an interval and waits for the report screen it starts. */
    static Intent report(MainActivity main, ListView times, int position) throws Exception {
        choose(times, position);
        // Intents for other activities that sit ahead of the report are popped off and dropped.
        // The wait ends only when the report intent is at the head of the queue.
        waitFor(() -> {
            Intent next = AppDriver.started(main);
            while (next != null && !next.getComponent().getClassName().equals(ReportActivity_.class.getName())) {
                shadowOf(main).getNextStartedActivity();
                next = AppDriver.started(main);
            }
            return next != null;
        });
        // Pops the report intent itself, so the next report() call on the same activity waits for
        // a fresh intent instead of returning this one again.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void intervalWithRoutesOpensTheReport() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        ListView times = intervals(main, 1);
        assertEquals(12, times.getAdapter().getCount());
        assertEquals("За последние 2 часа", text(times.getAdapter().getView(TWO_HOURS, null, times), R.id.timeName));
        assertEquals("За последние сутки", text(times.getAdapter().getView(LAST_DAY, null, times), R.id.timeName));

        choose(times, TWO_HOURS);
        Activity report = CarScreens.follow(main, ReportActivity_.class);
        // Car 1 must carry id 860001 into the report, the same value the recreation test checks.
        assertEquals(860001L, report.getIntent().getLongExtra("glonassId", 0));
        ListView gauges = report.findViewById(R.id.gaugesList);
        // The gauges adapter is set only after the report data arrives, so reading the count
        // before this wait would fail.
        waitFor(() -> gauges.getAdapter() != null);
        assertEquals("Автобус 101", report.getTitle().toString());
        assertEquals(5, gauges.getAdapter().getCount());

        // The static field holds the report the fragment loaded; the map overlays are compared
        // against its tracks and events.
        GraphicalReport data = IntervalsReportsFragment.GRAPHICAL_REPORT;
        List<CarHistory> track = data.getSpeedTracks();
        MapView map = report.findViewById(R.id.mapView);
        List<MarkerWrapper> points = new ArrayList<>(), events = new ArrayList<>();
        int lines = 0;
        // Markers whose related object is a CarReportInfo count as track points, every other
        // marker counts as an event, and the single polyline is the route.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Polyline) lines++;
            if (overlay instanceof MarkerWrapper) {
                MarkerWrapper marker = (MarkerWrapper) overlay;
                (marker.getRelatedObject() instanceof ReportActivity.CarReportInfo ? points : events).add(marker);
            }
        }
        assertEquals(1, lines);
        assertEquals(track.size(), points.size());
        assertEquals(data.getEvents().size(), events.size());

        // a point: its time, speed and the distance since the first point
        MarkerWrapper last = points.get(points.size() - 1);
        last.showInfoWindow();
        View bubble = last.getInfoWindow().getView();
        CarHistory end = track.get(track.size() - 1);
        // The distance is the odometer difference from the first point, divided by 1000 and shown
        // with one decimal: a 12345 m difference gives 12.345, printed as 12.3. Both sides use
        // String.format, so they share the default locale's decimal separator.
        assertEquals(String.format("%.1f км", (end.getOdometr() - track.get(0).getOdometr()) / 1000.0), text(bubble, R.id.length));
        assertEquals(String.format("%.0f км/ч", end.getSpeed()), text(bubble, R.id.speed));

        // an event chosen in the list opens its window on the map
        ListView eventsList = report.findViewById(R.id.eventsList);
        View row = eventsList.getAdapter().getView(0, null, eventsList);
        assertEquals("Скорость 78 км/ч", text(row, R.id.eventName));
        // Clicking the first event row must open the first event marker's window, so the events
        // are expected in the same order in the list and among the overlays.
        eventsList.performItemClick(row, 0, 0);
        assertTrue(events.get(0).getInfoWindow().isOpen());
        assertEquals("Скорость 78 км/ч", text(events.get(0).getInfoWindow().getView(), R.id.info));
    }

    @Test
    public void intervalWithoutRoutesSaysSo() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        ListView times = intervals(main, 3);
        choose(times, TWO_HOURS);
        // Car 3 has no track in the last two hours, so this interval gives a toast instead of a
        // started report activity.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("За этот период маршрутов нет", ShadowToast.getTextOfLatestToast());
        assertNull(CarScreens.nextStarted(main, ReportActivity_.class));
    }

    @Test
    public void cancellingTheProgressCancelsTheRequest() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        ListView times = intervals(main, 3);
        choose(times, TWO_HOURS);
        // Running the queued looper work shows the progress dialog that opens when an interval is
        // chosen.
        shadowOf(main.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Back on the dialog cancels it. If no toast appears within the next two seconds, the
        // cancelled request delivered neither a result nor an error.
        progress.onBackPressed();
        CarScreens.pass(2000);
        assertFalse(progress.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileTheReportLoadsDropsIt() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        choose(intervals(main, 3), TWO_HOURS);
        // Leaving the main screen while the report loads must drop the result, so no toast of any
        // kind may appear within 2000 ms.
        main.onBackPressed();
        CarScreens.pass(2000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The intervals screen rebuilt by the system still reports on its car. */
    @Test
    public void intervalsKeepTheirCarAcrossRecreation() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        intervals(main, 1);
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        // Set to false before the rebuild, so the restore below runs with this flag off whatever
        // an earlier step left in it.
        AutomapApplication.RECREATED_WITH_PROCESS = false;
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        // CarScreens.top gives the screen on top of the rebuilt activity. Its intervals list must
        // still report on car 1, which the same id as in the first test confirms.
        Intent intent = report(again, CarScreens.top(again).findViewById(R.id.timesList), TWO_HOURS);
        assertEquals(860001L, intent.getLongExtra("glonassId", 0));
    }

    /** Hours count back from now; days end at the last local midnight. */
    @Test
    public void intervalsEndNowOrAtMidnight() throws Exception {
        // Set before login, so the app and the Calendar below both compute local midnight in this
        // zone rather than the machine's.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Vladivostok"));
        MainActivity main = AppDriver.login("demo", "demo");
        ListView times = intervals(main, 1);
        // Taken after the zone change; clearing hour, minute, second and millisecond gives the
        // start of today in that zone.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        long before = System.currentTimeMillis();
        Intent intent = report(main, times, TWO_HOURS);
        long to = intent.getLongExtra("tsTo", 0);
        // Hour intervals end at the moment of choosing, so tsTo must lie between the time read
        // before the click and the time read after it.
        assertTrue(to >= before && to <= System.currentTimeMillis());
        // Two hours back: tsFrom = tsTo − 2 × 3600000 = tsTo − 7200000 ms.
        assertEquals(to - 2 * 3600000L, intent.getLongExtra("tsFrom", 0));

        intent = report(main, times, LAST_DAY);
        // Day intervals end at today's midnight and start 86400000 ms earlier, which is
        // yesterday's midnight.
        assertEquals(midnight.getTimeInMillis(), intent.getLongExtra("tsTo", 0));
        assertEquals(midnight.getTimeInMillis() - 86400000L, intent.getLongExtra("tsFrom", 0));

        intent = report(main, times, SEVEN_DAYS);
        // Seven days back from midnight is 7 × 86400000 = 604800000 ms earlier.
        assertEquals(midnight.getTimeInMillis(), intent.getLongExtra("tsTo", 0));
        assertEquals(midnight.getTimeInMillis() - 7 * 86400000L, intent.getLongExtra("tsFrom", 0));
    }
}
