/*
 * Lists the reports that are not tied to one car and opens the chosen one in a
 * CommonReportFragment. getReports fetches the regular reports and keeps the EXTERNAL and
 * CARS_GROUPS types. It then appends external reports from a second request and shows the result
 * through setReports. Loading also starts when the fragment becomes visible, or resumes as the
 * last fragment, while its list is empty.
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
import com.draralor.automap.models.reports.JReportExtern;
import com.draralor.automap.models.reports.Report;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.ArrayList;
import java.util.List;

public class CommonReportsFragment extends JReportsFragment {
    private static final String LOG_TAG = "CommonReportsFragment";
    /**
     * The task clears this field itself when its background work ends; onDestroy cancels it if it
     * is still set.
     */
    private AsyncTask<Void, Exception, Void> mLoadTask;

    public static CommonReportsFragment newInstance() {
        return new CommonReportsFragment();
    }

    @Override
    protected void setOnItemClickListener() {
        mReportsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (CommonReportsFragment.this.mSearchItem != null && CommonReportsFragment.this.mSearchItem.isActionViewExpanded()) {
                    CommonReportsFragment.this.mSearchItem.collapseActionView();
                }
                CommonReportsFragment.this.saveListViewPosition();
                Report report = CommonReportsFragment.this.mReportsArrayAdapter.getItem(position);
                // The report is passed through the arguments: its id, its name and whether it is
                // an external report.
                Bundle args = new Bundle();
                args.putLong("id", report.getId());
                args.putBoolean("isExtern", report instanceof JReportExtern);
                args.putString("reportName", report.getName());
                BaseFragment fragment = new CommonReportFragment();
                fragment.setArguments(args);
                ((FragmentsCallbacks)CommonReportsFragment.this.getActivity()).getNavigationHelper().setFragment(fragment, false);
            }
        });
    }

    @Override
    protected void setTitle() {
        mTitle = getString(R.string.reports);
        showTitle();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The search view follows the fragment's visibility. When the fragment is shown with no
        // reports yet, the container is made visible and a load starts.
        showSearchView(!hidden);
        if (getActivity() != null) {
            if (!hidden) {
                if (mReportsList == null || mReportsList.size() == 0) {
                    getActivity().findViewById(R.id.reportsContainer).setVisibility(View.VISIBLE);
                    getReports();
                }
                setTitle();
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load starts only when this fragment's tag matches the navigation helper's last
        // fragment tag and nothing has been loaded yet.
        if (((FragmentsCallbacks)getActivity()).getNavigationHelper().getLastFragmentTag().equals(makeTag())) {
            if (mReportsList == null || mReportsList.size() == 0) {
                getActivity().findViewById(R.id.reportsContainer).setVisibility(View.VISIBLE);
                getReports();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mLoadTask != null) {
            // The cancel does not interrupt the running request, but a cancelled task skips
            // onPostExecute.
            mLoadTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    protected void getReports() {
        mLoadTask = new AsyncTask<Void, Exception, Void>() {
            @Override
            protected void onPreExecute() {
                CommonReportsFragment.this.showProgressDialog();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                Token token = TokenManager.getToken();
                try {
                    List<? extends Report> data = Api.getService().getJReports(token.getValue());
                    // The list is rebuilt on each load, and only EXTERNAL and CARS_GROUPS reports
                    // are kept from this request.
                    CommonReportsFragment.this.mReportsList = new ArrayList<>();
                    for(Report report : data) {
                        JReport res = (JReport)report;
                        JReportType jReportType = JReportType.find(res.getType());
                        if (jReportType == JReportType.EXTERNAL || jReportType == JReportType.CARS_GROUPS) {
                            CommonReportsFragment.this.mReportsList.add(res);
                        }
                    }
                } catch (Exception e) {
                    publishProgress(e);
                }
                // This request runs even if the first one failed, so one failure does not hide the
                // other's reports. External reports are appended after the regular ones.
                try {
                    List<? extends Report> data = Api.getService().getJReportsExtern(token.getValue());
                    CommonReportsFragment.this.mReportsList.addAll(data);
                } catch (Exception e) {
                    publishProgress(e);
                }
                // The field is cleared so onDestroy has nothing to cancel once the work is done.
                mLoadTask = null;
                return null;
            }

            @Override
            protected void onProgressUpdate(Exception... exceptions) {
                // Unlike the car report list, a failure here does not cancel the task. Up to two
                // exceptions may be shown, and onPostExecute still runs with whatever was
                // collected.
                Exception e = exceptions[0];
                if (e instanceof NoConnectionException) {
                    Toast.makeText(CommonReportsFragment.this.getActivity(),
                            CommonReportsFragment.this.getString(R.string.no_connection),
                            Toast.LENGTH_LONG).show();
                } else if (e instanceof NoHttpResponseException) {
                    Toast.makeText(CommonReportsFragment.this.getActivity(),
                            CommonReportsFragment.this.getString(R.string.server_is_not_available),
                            Toast.LENGTH_LONG).show();
                }
                if (e != null) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // This also closes the dialog after failures, since onProgressUpdate leaves it
                // open.
                CommonReportsFragment.this.setReports();
                CommonReportsFragment.this.dismissProgressDialog();
            }
        }.execute();
    }
}
