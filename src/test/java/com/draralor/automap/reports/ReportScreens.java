/*
 * Static helpers that act as a user on the report screens, through views, Robolectric shadows and
 * AppDriver.waitFor, shared by the report tests. Every lookup starts from the fragment whose tag
 * is last on the navigation helper's stack, so each helper acts on the top screen only. A typical
 * order is login, open a report list, openReport by name, fill parameters with input, pick,
 * setDate or setTime, then create. Helpers that open lists wait until an adapter is set, and those
 * that click buttons or dialogs idle the main looper so the posted work has run before the caller
 * goes on.
 */
package com.draralor.automap.reports;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.fragments.CarReportsFragment;
import com.draralor.automap.models.reports.JReportParameterValue;
import com.draralor.automap.models.reports.Report;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** What a user does on the report screens, step by step. */
final class ReportScreens {
    /**
     * Passed to navigateToFragment to reach the common report list.
     */
    static final int COMMON_REPORTS = 3;

    private ReportScreens() {
    }

    /** Logs in as demo; the "what's new" screen the login opens is left aside. */
    static MainActivity login() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    /** The view of the screen on top of the navigation stack. */
    static View top(MainActivity main) {
        // Returns null while no fragment has the top tag or its view is not created yet, which the
        // wait conditions below rely on.
        Fragment f = main.getFragmentManager().findFragmentByTag(main.getNavigationHelper().getLastFragmentTag());
        return f == null ? null : f.getView();
    }

    static String topTag(MainActivity main) {
        return main.getNavigationHelper().getLastFragmentTag();
    }

    /** The report list on top, once loaded. */
    static ListView reportList(final MainActivity main) throws Exception {
        // The three checks run in order: a top view, the list inside it, then an adapter, since
        // the list view can exist before its data is loaded.
        AppDriver.waitFor(() -> top(main) != null && top(main).findViewById(R.id.mReportsListView) != null
                && ((ListView) top(main).findViewById(R.id.mReportsListView)).getAdapter() != null);
        return (ListView) top(main).findViewById(R.id.mReportsListView);
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items are either Report or JReportParameterValue; the same helper serves report
            // lists and parameter value lists.
            names.add(item instanceof Report ? ((Report) item).getName() : ((JReportParameterValue) item).getName());
        }
        return names;
    }

    static void openCarReports(MainActivity main, long carId) throws Exception {
        main.getNavigationHelper().setFragment(CarReportsFragment.getInstance(carId), false);
        // Waits for the loaded list so callers can tap it right away.
        reportList(main);
    }

    static void tap(MainActivity main, String name) throws Exception {
        ListView list = reportList(main);
        list.performItemClick(null, names(list).indexOf(name), 0);
    }

    /** Taps the report in the list on top and waits for its form. */
    static void openReport(final MainActivity main, String name) throws Exception {
        tap(main, name);
        // The form counts as open only once the create button is both present and enabled.
        AppDriver.waitFor(() -> top(main) != null && top(main).findViewById(R.id.createReportBtn) != null
                && top(main).findViewById(R.id.createReportBtn).isEnabled());
    }

    /** The input of a text/number parameter, or of a parameter picked from a list. */
    static EditText input(MainActivity main, long paramId) {
        View fields = top(main).findViewById(R.id.reportFieldsLayout);
        View row = fields.findViewById((int) paramId);
        // The parameter id is tried first as a row's view id, then as a tag; findViewWithTag
        // compares with equals, so the tag must be the boxed Long, e.g. input(main, 53) matches a
        // view tagged 53L but not one tagged Integer 53.
        return (EditText) (row != null ? row.findViewById(R.id.report_param_input) : fields.findViewWithTag(paramId));
    }

    /** The date and time texts of a period parameter. */
    static String dateTime(MainActivity main, long paramId) {
        // Period rows are found by their Long tag only.
        View row = top(main).findViewById(R.id.reportFieldsLayout).findViewWithTag(paramId);
        return ((TextView) row.findViewById(R.id.report_param_date)).getText() + " "
                + ((TextView) row.findViewById(R.id.report_param_time)).getText();
    }

    /** Opens the parameter's value list and taps the value. */
    static void pick(final MainActivity main, long paramId, String value) throws Exception {
        // Clicking the input opens the value list in the top view.
        input(main, paramId).performClick();
        AppDriver.waitFor(() -> top(main).findViewById(R.id.paramValuesList) != null
                && ((ListView) top(main).findViewById(R.id.paramValuesList)).getAdapter() != null);
        ListView values = (ListView) top(main).findViewById(R.id.paramValuesList);
        values.performItemClick(null, names(values).indexOf(value), 0);
        // Runs the work posted by the item click before returning.
        idleMainLooper();
    }

    /** Picks a day in the date picker of a period parameter. */
    static void setDate(MainActivity main, long paramId, Calendar day) {
        top(main).findViewById(R.id.reportFieldsLayout).findViewWithTag(paramId).findViewById(R.id.report_param_date).performClick();
        // Idling lets the click open the dialog before getLatestDialog reads it.
        idleMainLooper();
        DatePickerDialog dialog = (DatePickerDialog) getLatestDialog();
        // Calendar.MONTH is 0-based, as updateDate expects, so the month is passed as it is.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the listener write the picked date into the form.
        idleMainLooper();
    }

    static void setTime(MainActivity main, long paramId, int hour, int minute) {
        top(main).findViewById(R.id.reportFieldsLayout).findViewWithTag(paramId).findViewById(R.id.report_param_time).performClick();
        idleMainLooper();
        TimePickerDialog dialog = (TimePickerDialog) getLatestDialog();
        // The hour is 0 to 23, as TimePickerDialog.updateTime takes it.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    static void create(MainActivity main) {
        top(main).findViewById(R.id.createReportBtn).performClick();
        // Idling runs the click's posted work; the request itself may still be on its way, so
        // callers wait on the server.
        idleMainLooper();
    }

    /** Waits until the app opens the PDF viewer. */
    static void waitForViewer(final MainActivity main) throws Exception {
        // Compares the started intent's component class name with the viewer activity's.
        AppDriver.waitFor(() -> AppDriver.started(main) != null
                && AppDriver.started(main).getComponent().getClassName().equals(MuPDFActivity.class.getName()));
    }

    /** The first view of the type in the tree. */
    @SuppressWarnings("unchecked")
    static <T> T find(View view, Class<T> type) {
        // Depth-first in pre-order: the view itself is checked before its children, the first
        // match in child order wins, and null is returned when nothing matches.
        if (type.isInstance(view)) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static Calendar daysFromNow(int days) {
        // Keeps the current time of day: daysFromNow(-2) gives the same clock time two days back,
        // with month and year rolled over by Calendar.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day;
    }
}
