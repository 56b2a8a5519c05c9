/*
 * Lets the user pick a report interval for one vehicle and opens the report screen when that
 * interval has data. Tapping a row turns the chosen Intervals value into a [tsFrom, tsTo] window
 * in epoch milliseconds, ending either now or at the last local midnight. getGraphicalReport then
 * fetches the report in an AsyncTask, keeps it in the static GRAPHICAL_REPORT, and starts
 * ReportActivity with the id and the window, or shows a toast when there are no speed tracks. The
 * task is kept in mTask so onDestroy can cancel it.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.artifex.mupdfdemo.AsyncTask;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.activities.ReportActivity_;
import com.draralor.automap.adapters.ReportsArrayAdapter;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.reports.GraphicalReport;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_intervals_reports)
public class IntervalsReportsFragment extends   BaseFragment {

    private static final String LOG_TAG = "IntervalsReports";

    /**
     * Injected by matching the view id to the field name; it is set before main runs.
     */
    @ViewById
    ListView timesList;

    /**
     * Set by getInstance through the fragment arguments, so a recreated fragment keeps it.
     */
    @FragmentArg("glonassId")
    Long glonassId;

    /**
     * перечисление часов, за которые можно взять отчет
     * в случае если отчет берется за время начиная с полуночи, бьем на начало и конец
     */
    public enum Intervals {
        /**
         * Durations are in milliseconds, e.g. 7200000 = 2 × 3600 × 1000. A true second value makes
         * the window end at the last local midnight instead of now.
         */
        TWO_HOURS(7200000L, false),
        FOUR_HOURS(14400000L, false),
        SIX_HOURS(21600000L, false),
        /**
         * The same length as TWENTY_FOUR_HOURS, but ending at midnight it covers exactly the
         * previous calendar day.
         */
        LAST_DAY(86400000L, true),
        TWELVE_HOURS(43200000L, false),
        TWENTY_FOUR_HOURS(86400000L, false),
        /**
         * Multi-day intervals end at midnight, so TWO_DAYS covers the two whole calendar days
         * before today.
         */
        TWO_DAYS(172800000L, true),
        THREE_DAYS(259200000L, true),
        FOUR_DAYS(345600000L, true),
        FIVE_DAYS(432000000L, true),
        SIX_DAYS(518400000L, true),
        SEVEN_DAYS(604800000L, true);

        private Long timeAgo;
        private boolean toMidnight;
        Intervals(Long timeAgo, boolean toMidnight) {
            this.timeAgo = timeAgo;
            this.toMidnight = toMidnight;
        }

        public Long getTimeAgo() {
            return timeAgo;
        }

        public boolean getToMidnight() {
            return toMidnight;
        }
    }

    /**
     * glonassId must be non-null, since putLong unboxes it.
     */
    public static IntervalsReportsFragment getInstance(Long glonassId) {
        IntervalsReportsFragment fragment = new IntervalsReportsFragment_();
        Bundle args = new Bundle();
        args.putLong("glonassId", glonassId);
        fragment.setArguments(args);
        return fragment;
    }

    @AfterViews
    public void main() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mTitle = getString(R.string.select_an_interval);
        showTitle();

        List<Intervals> times = new ArrayList<Intervals>();
        // Rows appear in the enum's declaration order.
        Collections.addAll(times, Intervals.values());

        ReportsArrayAdapter reportsArrayAdapter = new ReportsArrayAdapter(getActivity(), times);

        // нажатие на отчет
        timesList.setAdapter(reportsArrayAdapter);
        timesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter must set each row's tag to its Intervals value, or this cast fails.
                Intervals interval = (Intervals) view.getTag();

                startReportActivity(interval);
            }
        });

    }

    @Override
    public void onDestroy() {
        // A report still loading is dropped with the screen, which can no longer show it.
        if (mTask != null) cancelCommand();
        Utils.fixInputMethodManager(getActivity());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * метод, запускающий ReportActivity
     */
    private void startReportActivity(Intervals interval) {
        Calendar currentTime = Calendar.getInstance();
        // время сегодняшней запроса
        Long tsTo = currentTime.getTimeInMillis();

        // время, за которое надо сделать отчет
        Long tsFrom;
        // Example at UTC+3 without DST, local 14:30: (millis + 10800000) % 86400000 = 52200000
        // (14.5 h), and subtracting it puts tsTo at 00:00 local today.
        if(interval.getToMidnight()) {
            // прибавляем вычисленную разницу во времени(летнее/зимнее)
            long offsetFromGMT = currentTime.get(Calendar.ZONE_OFFSET) + currentTime.get(Calendar.DST_OFFSET);
            // время, которое надо отнять до полуночи
            long sinceMidnight = (currentTime.getTimeInMillis() + offsetFromGMT) % (1000 * 60 * 60 * 24);
            // отнимаем, чтобы дойти до полуночи
            tsTo -= sinceMidnight;
        }

        // Example: TWO_HOURS at 14:30 gives 12:30 to 14:30; LAST_DAY gives yesterday 00:00 to
        // today 00:00.
        tsFrom = tsTo - interval.getTimeAgo();

        getGraphicalReport(tsFrom, tsTo);
    }

    /**
     * Shared across the whole process; every load replaces it, even one that comes back with no
     * speed tracks.
     */
    public static GraphicalReport GRAPHICAL_REPORT;

    private AsyncTask mTask;

    @Override
    public void cancelCommand() {
        // mTask is cleared only when it was not already cancelled; cancel(false) asks the task to
        // stop without interrupting it.
        if(!mTask.isCancelled()){
            mTask.cancel(false);
            mTask = null;
        }
    }


    public void getGraphicalReport(final long tsFrom, final long tsTo) {
        mTask = new AsyncTask<Void, Void, Boolean>() {

            private long shownMillis;

            @Override
            protected void onPreExecute() {
                // The start time lets the failure path keep the dialog up for at least one second.
                shownMillis = System.currentTimeMillis();
                showProgressDialog();
                setCancelable(true);
            }

            @Override
            protected Boolean doInBackground(Void ... params) {
                //default value
                boolean success = false;

                try {

                    Token token = TokenManager.getToken();
                    GRAPHICAL_REPORT = Api.getService().getGraphicalReport(glonassId, tsFrom, tsTo, token.getValue());
                    if (!GRAPHICAL_REPORT.getSpeedTracks().isEmpty())
                    {
                        success = true;
                    }
                    else {
                        success = false;
                    }

                } catch (NoConnectionException | NoHttpResponseException |
                        AccessDeniedException | ResourcesNotFoundedException e) {
                    // These failures leave success false, so the user sees the no-routes toast;
                    // other exceptions are not caught here.
                    e.printStackTrace();
                }

                if (!success) {
                    // Example: a failure after 300 ms sleeps 700 ms more, so the dialog shows for
                    // about a second before the toast; success skips the wait.
                    shownMillis = System.currentTimeMillis() - shownMillis;
                    if (shownMillis < 1000) {
                        try {
                            Thread.sleep(1000 - shownMillis);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Runs on the UI thread; the extras give ReportActivity the vehicle id and the
                // same window that was requested.
                dismissProgressDialog();
                if (success) {
                    ReportActivity_
                            .intent(getActivity())
                            .extra("glonassId", glonassId)
                            .extra("tsFrom", tsFrom)
                            .extra("tsTo", tsTo)
                            .start();
                } else {
                    Toast.makeText(getActivity(), R.string.no_routes_in_the_interval, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
