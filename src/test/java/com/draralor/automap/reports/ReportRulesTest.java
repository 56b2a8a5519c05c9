/*
 * Drives the report screens through the ReportScreens helpers and checks what the server receives,
 * with AppDriver's servers started before each test and stopped after it. The form tests open a
 * report, fill parameters by id and call request(). That helper presses create, waits until the
 * server records a new request object, pops the result screen and returns the request. param()
 * flattens one params entry to name/type=value so a single string comparison checks it. The other
 * tests cover saving and rebuilding the activity, a report list rebuilt while it loads, a report
 * that cannot be filled, and map updates after a report.
 */
package com.draralor.automap.reports;

import android.os.AsyncTask;
import android.os.Bundle;

import com.draralor.automap.AppDriver;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.CarReportsFragment;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.stores.StoreManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import static com.draralor.automap.reports.ReportScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the report jobs rest on: the request built per parameter type and order, restoring, bad reports. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {
    @Before
    public void setUp() throws Exception {
        // Every test logs in first, so the servers must be up before any test body runs.
        AppDriver.startServers();
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when the test body throws, so the servers are stopped after every test.
        AppDriver.stopServers();
    }

    /** Creates the report on the form and returns the request the server got; back on the form. */
    private static JsonObject request(MainActivity main) throws Exception {
        // The form's tag is taken first so the last check can prove the pop came back to this form
        // and not to the list.
        String form = topTag(main);
        // The wait below compares by reference, so it ends on any newly recorded request object,
        // even one equal to the previous one; without it the returned request could belong to an
        // earlier report.
        JsonObject before = AppDriver.server.lastReportRequest();
        create(main);
        AppDriver.waitFor(() -> AppDriver.server.lastReportRequest() != before);
        // Create pushes a result screen over the form; popping it leaves the form on top so the
        // caller can fill it again or pop it itself.
        main.getNavigationHelper().removeFragment();
        assertEquals(form, topTag(main));
        return AppDriver.server.lastReportRequest();
    }

    private static String param(JsonObject request, int i) {
        JsonObject p = request.getAsJsonArray("params").get(i).getAsJsonObject();
        // The value is appended through JsonElement's toString, so text keeps its quotes:
        // {name:in_status, type:text, value:"Active"} becomes in_status/text="Active", while an
        // int 2 becomes in_limit/int=2.
        return p.get("name").getAsString() + "/" + p.get("type").getAsString() + "=" + p.get("value");
    }

    @Test
    public void buildsTheRequestByParameterTypeInParameterOrder() throws Exception {
        MainActivity main = login();
        main.getNavigationHelper().navigateToFragment(COMMON_REPORTS);
        openReport(main, "Vehicle requests");
        input(main, 53).setText("2");
        JsonObject r = request(main);
        // reportId prints with quotes because the request holds it as a JSON string, while extern
        // prints as a bare boolean.
        assertEquals("false pdf \"5\"", r.get("extern") + " " + r.get("fileType").getAsString() + " " + r.get("reportId"));
        assertEquals("in_limit/int=2", param(r, 0));
        // Only the name and type of the start date are checked, the part before "=", since its
        // default value is not fixed here.
        assertEquals("in_date_from/date", param(r, 1).split("=")[0]);
        long till = r.getAsJsonArray("params").get(2).getAsJsonObject().get("value").getAsLong();
        // The end of the period is a millisecond timestamp and is accepted within 60000 ms of now,
        // so it must default to the current time when left untouched.
        assertEquals(System.currentTimeMillis(), till, 60000);
        main.getNavigationHelper().removeFragment();

        openReport(main, "Cars of a group");
        pick(main, 31, "Special vehicles");
        pick(main, 32, "Active");
        r = request(main);
        // The group is sent as the picked item's id 2 with type int, while the status below goes
        // as its label with type text; the parameter type decides which one reaches the request.
        assertEquals("in_group_id/int=2", param(r, 0));
        assertEquals("in_status/text=\"Active\"", param(r, 1));
        main.getNavigationHelper().removeFragment();

        openReport(main, "Mileage by day");
        pick(main, 41, "Фургон 1");
        input(main, 44).setText("9.5");
        r = request(main);
        // The fuel rate is filled second but lands at index 3, so the request follows the report's
        // parameter order, not the order of filling.
        assertEquals("in_fuel_rate/num=9.5", param(r, 3));
        main.getNavigationHelper().removeFragment();

        openReport(main, "Waybills");
        pick(main, 103, "Козлов А.");
        input(main, 104).setText("3");
        r = request(main);
        // Unlike the first report, this one is sent with extern true.
        assertEquals(true, r.get("extern").getAsBoolean());
        assertEquals("driver/text=\"Козлов А.\"", param(r, 2));
        assertEquals("in_limit/int=3", param(r, 3));
    }

    @Test
    public void keepsTheFormAcrossRecreation() throws Exception {
        MainActivity main = login();
        main.getNavigationHelper().navigateToFragment(COMMON_REPORTS);
        openReport(main, "Mileage by day");
        pick(main, 41, "Погрузчик");
        input(main, 44).setText("7.5");
        setDate(main, 42, daysFromNow(-2));
        // Only the first ten characters, the date part of the date and time text, are compared,
        // since only the day was set.
        String from = dateTime(main, 42).substring(0, 10);

        Bundle state = new Bundle();
        // Fills the bundle the way the system does before it destroys the activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        AutomapApplication.RECREATED_WITH_PROCESS = false;
        // A new MainActivity is built with the same intent, and setup(state) takes it through
        // create, start and restore from the saved bundle.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();

        // The rebuilt activity must show the same form with the typed rate and picked day, and its
        // request must still carry the car picked before the rebuild (id 3).
        assertEquals("CommonReportFragment", topTag(again));
        assertEquals("7.5", input(again, 44).getText().toString());
        assertEquals(from, dateTime(again, 42).substring(0, 10));
        JsonObject r = request(again);
        assertEquals("in_car_id/int=3", param(r, 0));
        assertEquals("in_fuel_rate/num=7.5", param(r, 3));
    }

    /** A car's report list rebuilt by the system while it still loads is loaded again. */
    @Test
    public void loadsTheReportListRecreatedWhileLoading() throws Exception {
        MainActivity main = login();
        CountDownLatch hold = new CountDownLatch(1);
        // A task blocked on the latch occupies AsyncTask's serial executor, so anything the report
        // list queues there cannot run until countDown; the list is still loading when the state
        // is saved.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        main.getNavigationHelper().setFragment(CarReportsFragment.getInstance(1L), false);
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        // The latch is released only after the save, so the rebuilt activity must load the list
        // itself for the names below to appear.
        hold.countDown();
        AutomapApplication.RECREATED_WITH_PROCESS = false;
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        assertEquals(Arrays.asList("Track for a period", "Events for a period", "Car in a group"), names(reportList(again)));
    }

    @Test
    public void closesACarReportWithAParameterItCannotFill() throws Exception {
        MainActivity main = login();
        openCarReports(main, 1L);
        // The tapped report has a parameter the form cannot fill; exactly one incorrect_jreport
        // toast must show and the car report list must stay on top.
        tap(main, "Car in a group");
        AppDriver.waitFor(() -> main.getString(R.string.incorrect_jreport).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("CarReportsFragment", topTag(main));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void keepsTheMapsLiveUpdatesAfterAReport() throws Exception {
        MainActivity main = login();
        openCarReports(main, 1L);
        openReport(main, "Track for a period");
        // The value -1 is not checked; create only has to bring up the CarReportFragment result.
        input(main, 14).setText("-1");
        create(main);
        AppDriver.waitFor(() -> topTag(main).equals("CarReportFragment"));
        while (!topTag(main).isEmpty()) main.getNavigationHelper().removeFragment();
        // A collection is requested after the screens are dropped, so the update below is checked
        // after they may have been collected.
        System.gc();

        AppDriver.server.reportTracker(860001L, 55.5, 49.5, 30, 90);
        // The report for tracker 860001 must move car 1 in the store, and no activity may have
        // been started by it.
        AppDriver.waitFor(() -> ((Car) StoreManager.getInstance().getStore(Stores.CARS).getById(1L)).getLat() == 55.5);
        assertNull(AppDriver.started(main));
    }
}
