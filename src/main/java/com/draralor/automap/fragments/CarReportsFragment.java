/*
 * Lists the reports of the car category for one car and opens the chosen report for that car. The
 * car id comes from getInstance or, after recreation, from the saved state bundle under "carId".
 * getReports runs an AsyncTask that fetches all reports with the current token and keeps those
 * whose type resolves to CAR in the inherited list, which setReports then shows. If the fetch
 * fails, a message is shown, the progress dialog is closed and the task is cancelled instead.
 */
package com.draralor.automap.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.draralor.automap.R;
import com.draralor.automap.enums.JReportType;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.reports.JReport;
import com.draralor.automap.models.reports.Report;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.ArrayList;
import java.util.List;

public class CarReportsFragment extends JReportsFragment {
    private static final String LOG_TAG = "CarReportsFragment";
    private AsyncTask<Void, Exception, Void> mLoadTask;
    private Long mCarId;

    /**
     * The id is kept in a field rather than in the fragment arguments, so after recreation it
     * comes back only through onSaveInstanceState.
     */
    public static CarReportsFragment getInstance(Long carId) {
        CarReportsFragment carReportsFragment = new CarReportsFragment();
        carReportsFragment.mCarId = carId;
        return carReportsFragment;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment made by getInstance already has the id; a recreated one reads it back from
        // the bundle written in onSaveInstanceState.
        if (mCarId == null) {
            mCarId = savedInstanceState.getLong("carId");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The title is refreshed only while attached to an activity and only when the fragment
        // becomes visible.
        if (getActivity() != null) {
            if (!hidden) {
                setTitle();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("carId", mCarId);
    }

    @Override
    public void onDestroy() {
        // The cancel does not interrupt the running request, but a cancelled AsyncTask skips
        // onPostExecute, so setReports is not called on a destroyed fragment.
        if (mLoadTask != null) {
            mLoadTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    protected void setOnItemClickListener() {
        mReportsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An expanded search field is collapsed and the list position saved through
                // saveListViewPosition before the report is opened.
                if (CarReportsFragment.this.mSearchItem != null && CarReportsFragment.this.mSearchItem.isActionViewExpanded()) {
                    CarReportsFragment.this.mSearchItem.collapseActionView();
                }
                CarReportsFragment.this.saveListViewPosition();
                Report report = CarReportsFragment.this.mReportsArrayAdapter.getItem(position);
                // The opened fragment gets the report id, this screen's car id and the report
                // name.
                BaseFragment fragment = CarReportFragment.newInstance(report.getId(),
                        CarReportsFragment.this.mCarId, report.getName());
                ((FragmentsCallbacks)CarReportsFragment.this.getActivity()).getNavigationHelper().setFragment(fragment, false);
            }
        });
    }

    @Override
    protected void setTitle() {
        mTitle = getString(R.string.reports);
        showTitle();
    }

    @Override
    protected void getReports() {
        mLoadTask = new AsyncTask<Void, Exception, Void>() {
            @Override
            protected void onPreExecute() {
                CarReportsFragment.this.showProgressDialog();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // This runs off the main thread. The report list is replaced with a new one on
                // each load, so earlier results are dropped.
                Token token = TokenManager.getToken();
                try {
                    List<? extends Report> data = Api.getService().getJReports(token.getValue());
                    CarReportsFragment.this.mReportsList = new ArrayList<>();
                    for(Report report : data) {
                        // Every item is cast to JReport and kept only when its type string maps to
                        // JReportType.CAR.
                        JReport res = (JReport)report;
                        JReportType type = JReportType.find(res.getType());
                        if (type == JReportType.CAR) {
                            CarReportsFragment.this.mReportsList.add(res);
                        }
                    }
                } catch (Exception e) {
                    // The exception is handed to onProgressUpdate, so the toasts below run on the
                    // main thread.
                    publishProgress(e);
                }
                // The field is cleared once the work is done, so onDestroy has no task to cancel
                // afterwards.
                mLoadTask = null;
                return null;
            }

            @Override
            protected void onProgressUpdate(Exception... exceptions) {
                // Only the first exception is examined. Connection and no-response failures get
                // their own toast; other exceptions are only printed.
                Exception e = exceptions[0];
                if (e instanceof NoConnectionException) {
                    Toast.makeText(CarReportsFragment.this.getActivity(),
                            CarReportsFragment.this.getString(R.string.no_connection),
                            Toast.LENGTH_LONG).show();
                } else if (e instanceof NoHttpResponseException) {
                    Toast.makeText(CarReportsFragment.this.getActivity(),
                            CarReportsFragment.this.getString(R.string.server_is_not_available),
                            Toast.LENGTH_LONG).show();
                }
                if (e != null) {
                    CarReportsFragment.this.dismissProgressDialog();
                    e.printStackTrace();
                    // Cancelling here keeps onPostExecute from running, so setReports is skipped
                    // after a failure, and the dialog is closed just above instead.
                    cancel(false);
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // This is reached only when no failure cancelled the task. The list is shown, then
                // the dialog opened in onPreExecute is closed.
                CarReportsFragment.this.setReports();
                CarReportsFragment.this.dismissProgressDialog();
            }
        }.execute();
    }
}
