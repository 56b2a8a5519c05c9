/*
 * Robolectric tests of the report screens, driven the way a user would use them through the
 * ReportScreens helpers. Each test logs in, opens either the common report list or a car's report
 * list, and then works with the list, the parameter form, report creation and the PDF viewer.
 * Results are read from the fragment on top, from toasts and from the activity the app starts. The
 * server's report delay is tuned so that a test can cancel a report before it arrives.
 */
package com.draralor.automap.reports;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.SearchTaskResult;
import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.fragments.CarFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import static com.draralor.automap.reports.ReportScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report jobs as a user runs them: lists, the parameter form, creating the report, the PDF viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportJobsTest {
    @Before
    public void setUp() throws Exception {
        // Only the servers start here; each test logs in itself through login().
        AppDriver.startServers();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.stopServers();
    }

    @Test
    public void listsCommonReportsWithSearchAndACarsReports() throws Exception {
        MainActivity main = login();
        main.getNavigationHelper().navigateToFragment(COMMON_REPORTS);
        ListView list = reportList(main);
        assertEquals(Arrays.asList("Cars of a group", "Mileage by day", "Vehicle requests", "Waybills"), names(list));

        main.findViewById(R.id.action_search).performClick();
        // The search ignores case: "BILL" leaves only "Waybills".
        find(main.findViewById(R.id.toolbar), SearchView.class).setQuery("BILL", false);
        assertEquals(Arrays.asList("Waybills"), names(list));
        ((Toolbar) main.findViewById(R.id.toolbar)).collapseActionView();
        assertEquals(4, list.getAdapter().getCount());

        main.getNavigationHelper().setFragment(CarFragment.newInstance(1L), false);
        // The car screen's views exist only after the fragment is attached, hence the wait.
        AppDriver.waitFor(() -> top(main).findViewById(R.id.reports) != null);
        top(main).findViewById(R.id.reports).performClick();
        assertEquals(Arrays.asList("Track for a period", "Events for a period", "Car in a group"), names(reportList(main)));
    }

    @Test
    public void fillsTheParameterFormAndTellsWhatIsWrong() throws Exception {
        MainActivity main = login();
        main.getNavigationHelper().navigateToFragment(COMMON_REPORTS);
        openReport(main, "Mileage by day");
        SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Parameters 42 and 43 are the period; they default to 24 hours ago and now, shown in the
        // format above.
        assertEquals(shown.format(daysFromNow(-1).getTime()), dateTime(main, 42));
        assertEquals(shown.format(daysFromNow(0).getTime()), dateTime(main, 43));

        create(main);
        // An empty required field is named in upper case after the message.
        assertEquals(main.getString(R.string.fill_empty_field) + "CAR", ShadowToast.getTextOfLatestToast());
        pick(main, 41, "Погрузчик");
        assertEquals("Погрузчик", input(main, 41).getText().toString());

        // A decimal comma is rejected and a decimal point accepted.
        input(main, 44).setText("12,5");
        create(main);
        assertEquals(main.getString(R.string.incorrect_number_representation) + "CONSUMPTION, L/100 KM", ShadowToast.getTextOfLatestToast());
        input(main, 44).setText("12.5");

        // A start one day ahead of the end (now) is refused as an invalid period.
        setDate(main, 42, daysFromNow(1));
        create(main);
        assertEquals(main.getString(R.string.jreport_invalid_period), ShadowToast.getTextOfLatestToast());
        setDate(main, 42, daysFromNow(-3));
        // Setting the time changes only hours and minutes; the date chosen before stays.
        setTime(main, 42, 7, 5);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(daysFromNow(-3).getTime()) + " 07:05", dateTime(main, 42));

        create(main);
        // A valid form moves on to the loading screen.
        assertEquals("JReportResultLoadingFragment_", topTag(main));
        waitForViewer(main);
    }

    @Test
    public void createsTheReportOverTheWebsocketAndOpensThePdf() throws Exception {
        MainActivity main = login();
        openCarReports(main, 1L);
        openReport(main, "Track for a period");

        input(main, 14).setText("-5");
        // The form passes -5, but the server refuses it; the app returns to the form and shows the
        // server's message.
        create(main);
        AppDriver.waitFor(() -> topTag(main).equals("CarReportFragment"));
        assertEquals("Wrong value of parameter “Min. speed, km/h”", ShadowToast.getTextOfLatestToast());

        input(main, 14).setText("0");
        // The answer is held back 2000 ms, which leaves time to cancel.
        AppDriver.server.reportDelay(2000);
        create(main);
        // Cancelling only counts once the request has reached the server.
        AppDriver.waitFor(() -> AppDriver.server.lastReportRequest() != null);
        Thread.sleep(300);
        AppDriver.waitFor(() -> true);
        top(main).findViewById(R.id.cancelBtn).performClick();
        assertEquals("CarReportFragment", topTag(main));
        // Waits past the 2000 ms delay; the late answer must not start the viewer.
        Thread.sleep(2500);
        AppDriver.waitFor(() -> true);
        assertNull(AppDriver.started(main));

        // A short delay, so this request completes normally.
        AppDriver.server.reportDelay(300);
        create(main);
        waitForViewer(main);
        Intent viewer = AppDriver.started(main);
        File pdf = new File(viewer.getData().getPath());
        // The PDF is saved in the app's external files folder under the report's name.
        assertEquals(new File(main.getExternalFilesDir(null), "Track for a period.pdf"), pdf);
        // ISO-8859-1 maps each byte to one character, so the first four bytes can be read as
        // "%PDF".
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").substring(0, 4));
        Activity shown = AppDriver.follow(main);
        assertEquals("Track for a period", shown.getTitle().toString());

        // Closing the viewer with RESULT_CANCELED returns to the car's report form.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("CarReportFragment", topTag(main));
    }

    @Test
    public void searchesTextInThePdf() throws Exception {
        MainActivity main = login();
        openCarReports(main, 1L);
        openReport(main, "Track for a period");
        input(main, 14).setText("0");
        create(main);
        waitForViewer(main);
        Activity viewer = AppDriver.follow(main);
        MuPDFReaderView pages = find(viewer.findViewById(R.id.mupdf_container), MuPDFReaderView.class);

        viewer.findViewById(1).performClick();
        SearchView search = (SearchView) viewer.getWindow().getDecorView().findViewById(R.id.searchView);
        // Submits the query; the first hit must be on page 0, with highlight boxes.
        search.setQuery("track for", true);
        AppDriver.waitFor(() -> SearchTaskResult.get() != null);
        assertEquals(0, SearchTaskResult.get().pageNumber);
        assertTrue(SearchTaskResult.get().searchBoxes.length > 0);

        // Next moves to the following hit on page 1 and shows that page; Prev goes back to page 0.
        viewer.findViewById(R.id.searchNextButton).performClick();
        AppDriver.waitFor(() -> SearchTaskResult.get().pageNumber == 1);
        assertEquals(1, pages.getDisplayedViewIndex());
        viewer.findViewById(R.id.searchPrevButton).performClick();
        AppDriver.waitFor(() -> SearchTaskResult.get().pageNumber == 0);
        assertEquals(0, pages.getDisplayedViewIndex());

        search.setQuery("no such words", true);
        // A query with no hits ends with the not-found toast.
        AppDriver.waitFor(() -> viewer.getString(R.string.text_not_found).equals(ShadowToast.getTextOfLatestToast()));
    }
}
