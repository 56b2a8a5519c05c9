/*
 * Tests the gauge history screen, ReportGaugesActivity_, reached from a report's gauge list. Speed
 * and analog gauges show an achartengine chart, other gauges a table of timed values, and an empty
 * period shows a toast and closes. The private prepareHistory is checked for how it averages
 * samples into buckets. The history helper clicks a gauge, follows the started history activity
 * and waits until either its chart or its table has arrived. Servers start before each test and
 * stop after it.
 */
package com.draralor.automap.car;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.ReportActivity_;
import com.draralor.automap.activities.ReportGaugesActivity;
import com.draralor.automap.activities.ReportGaugesActivity_;
import com.draralor.automap.fragments.IntervalsReportsFragment;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.GaugeHistory;
import com.google.gson.Gson;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.draralor.automap.car.CarScreens.text;
import static com.draralor.automap.car.CarScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A gauge's history over the report's interval: a chart or a table. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class GaugeHistoryTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /** Chooses the report's gauge and returns its history screen once shown. */
    static Activity history(Activity report, int position) throws Exception {
        ListView gauges = report.findViewById(R.id.gaugesList);
        // performItemClick takes the row view, its position and an id; the position doubles as the
        // id here.
        gauges.performItemClick(gauges.getAdapter().getView(position, null, gauges), position, position);
        // follow skips any other activity the report started and returns the history screen once
        // it is running.
        Activity history = CarScreens.follow(report, ReportGaugesActivity_.class);
        LinearLayout chart = history.findViewById(R.id.chart);
        ListView table = history.findViewById(R.id.gaugesList);
        // A chart shows as a GraphicalView in the chart container's first slot, a table as an
        // adapter on the list; whichever comes first ends the wait.
        waitFor(() -> chart.getChildAt(0) instanceof GraphicalView || table.getAdapter() != null);
        return history;
    }

    @Test
    public void speedAndAnalogGaugesAreChartsOthersTables() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        // IntervalsReportTest's helpers list car 1's intervals and pick the first; the report then
        // opens from the main screen.
        ListView times = IntervalsReportTest.intervals(main, 1);
        IntervalsReportTest.choose(times, 0);
        Activity report = CarScreens.follow(main, ReportActivity_.class);
        waitFor(() -> ((ListView) report.findViewById(R.id.gaugesList)).getAdapter() != null);

        // Positions 0 and 1 must both be charts with the table list hidden.
        for (int position : new int[]{0, 1}) {
            Activity chart = history(report, position);
            assertTrue(((LinearLayout) chart.findViewById(R.id.chart)).getChildAt(0) instanceof GraphicalView);
            assertEquals(View.GONE, chart.findViewById(R.id.gaugesList).getVisibility());
        }

        // Position 3 is the ignition gauge, shown as a table with the gauge's name as title.
        Activity table = history(report, 3);
        assertEquals("Зажигание", table.getTitle().toString());
        ListView rows = table.findViewById(R.id.gaugesList);
        // One row for each speed track point of the interval report held in GRAPHICAL_REPORT.
        assertEquals(IntervalsReportsFragment.GRAPHICAL_REPORT.getSpeedTracks().size(), rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        // Table times carry a two-digit year, unlike the four-digit year on the card.
        assertTrue(text(row, R.id.time).matches("\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Only the first row's value is checked, and it may be either on or off.
        assertTrue(Arrays.asList("Вкл.", "Выкл.").contains(text(row, R.id.gauge_value)));
    }

    @Test
    public void emptyPeriodSaysSoAndCloses() throws Exception {
        AppDriver.login("demo", "demo");
        // The gauge is built from JSON as the server would send it, carrying the car, port, type
        // and category the history request needs.
        Gauge ignition = new Gson().fromJson("{'carId':3,'port':3,'typeId':3,'categoryId':1,'name':'Зажигание'}", Gauge.class);
        long now = System.currentTimeMillis();
        // car 3 last reported 5 hours ago
        Activity history = Robolectric.buildActivity(ReportGaugesActivity_.class,
                ReportGaugesActivity_.intent(RuntimeEnvironment.getApplication())
                        .gauge(ignition).glonassId(860003L).tsFrom(now - 2 * 3600000L).tsTo(now).get()).setup().get();
        // The activity finishes on its own once no data comes back; the toast text is the Russian
        // no-data message.
        waitFor(history::isFinishing);
        assertEquals("За этот период данных нет", ShadowToast.getTextOfLatestToast());
    }

    /** Values are averaged in 1/500 of the period; each sample counts in the bucket of its time. */
    @Test
    public void historyIsAveragedInBucketsThatFollowTheData() throws Exception {
        // period 1000 ms: buckets of 2 ms, points at their middle
        assertEquals(Arrays.asList("1:4.0", "999:8.0"), prepared(0, 2, 1, 4, 2, 6, 1000, 8));
        // Each lone sample becomes a point one millisecond before its time: 100 gives 99, 250
        // gives 249 and 1000 gives 999, while 0 gives 1 as in the first case; with one sample per
        // bucket, each value is unchanged.
        assertEquals(Arrays.asList("1:10.0", "99:20.0", "249:30.0", "999:40.0"), prepared(0, 10, 100, 20, 250, 30, 1000, 40));
        // A single sample makes a zero-length period and still yields one point, at 5001 with
        // value 7.0.
        assertEquals(Arrays.asList("5001:7.0"), prepared(5000, 7));
    }

    /** ReportGaugesActivity.prepareHistory of (time, value) pairs, as "time:value". */
    private static List<String> prepared(long... pairs) throws Exception {
        List<GaugeHistory> history = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) history.add(new GaugeHistory(pairs[i], pairs[i + 1]));
        // prepareHistory is private, so reflection opens it; it is invoked on a bare instance
        // created outside any lifecycle.
        Method prepare = ReportGaugesActivity.class.getDeclaredMethod("prepareHistory", List.class);
        prepare.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (Object h : (List<?>) prepare.invoke(new ReportGaugesActivity(), history)) {
            // Each result is written as time:value, so the expected lists compare as plain
            // strings.
            out.add(((GaugeHistory) h).getDate() + ":" + ((GaugeHistory) h).getValue());
        }
        return out;
    }
}
