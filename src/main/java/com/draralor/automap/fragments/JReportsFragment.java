/*
 * Base class for report list screens. It inflates the list, sets up search and keeps the report
 * list and its scroll position across recreation. Subclasses supply the title, the click listener
 * and getReports, which starts a fresh load; setReports shows whatever mReportsList holds.
 * onActivityCreated looks first in the Bundle it is given, then in the activity's shared
 * saved-state bundle under makeTag(): with a saved list it only redraws, otherwise it loads.
 * onDestroy stores the list in that shared bundle, and onConfigurationChanged moves the search
 * query between the layout's search view and the action-bar one when the mode changes.
 */
package com.draralor.automap.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.draralor.automap.R;
import com.draralor.automap.adapters.JReportsArrayAdapter;
import com.draralor.automap.models.reports.Report;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;

public abstract class JReportsFragment extends BaseFragment {
    private static final String LOG_TAG = "JReportsFragment";
    ListView mReportsListView;
    private FragmentsCallbacks mCallbacks;
    protected JReportsArrayAdapter mReportsArrayAdapter;
    protected ArrayList<Report> mReportsList;
    private Parcelable mListViewState;
    private View searchContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_jreports, container, false);

        mReportsListView = (ListView) rootView.findViewById(R.id.mReportsListView);
        mReportsListView.setClickable(false);
        setOnItemClickListener();

        searchContainer = rootView.findViewById(R.id.searchContainer);

        // Outside handset mode the search view in the layout is used; in handset mode search lives
        // in the options menu built in onCreateOptionsMenu.
        if (!Utils.inHandsetMode()) {
            searchContainer.setVisibility(View.VISIBLE);
            SearchView searchView = (SearchView) rootView.findViewById(R.id.mLandSearchView);
            configureLandSearch(searchView, getString(R.string.search_hint_reports));
        } else {
            setHasOptionsMenu(true);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (Utils.inHandsetMode()) {
            mSearchView.setQueryHint(getString(R.string.search_hint_reports));
            mSearchItem.setTitle(R.string.search_hint_reports);

            // Carries over a query typed in the layout's search view before the switch to handset
            // mode, and submits it in the expanded action view.
            SearchView landSearchView = (SearchView) searchContainer.findViewById(R.id.mLandSearchView);
            String landQuery = landSearchView.getQuery().toString();
            if (!landQuery.isEmpty()) {
                mSearchItem.expandActionView();
                mSearchView.setQuery(landQuery, true);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle();

        mCallbacks = (FragmentsCallbacks) getActivity();

        if (savedInstanceState == null) {
            // Falls back to the copy that onDestroy stored in the activity's shared bundle, which
            // outlives this fragment instance.
            savedInstanceState = mCallbacks.getSavedStates().getBundle(makeTag());
        }

        // A list still loading when the state was saved is loaded again.
        if (savedInstanceState != null && savedInstanceState.getParcelableArrayList("mReportsList") != null) {
            mReportsList = savedInstanceState.getParcelableArrayList("mReportsList");
            mListViewState = savedInstanceState.getParcelable("mListViewState");
            setReports();
        } else {
            // No list saved anywhere, so the subclass loads from scratch.
            getReports();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean handsetSearch = Utils.inHandsetMode();
        setHasOptionsMenu(handsetSearch);
        if (handsetSearch) {
            getActivity().invalidateOptionsMenu();
            searchContainer.setVisibility(View.GONE);
        } else {
            searchContainer.setVisibility(View.VISIBLE);
            // Without an action-bar search view there is no query to move, so the rest is skipped.
            if (mSearchView == null) return;
            final SearchView landSearchView = (SearchView) searchContainer.findViewById(R.id.mLandSearchView);
            String queryHint = getString(R.string.search_hint_reports);
            if (!queryHint.equals(landSearchView.getQueryHint())) {
                configureLandSearch(landSearchView, queryHint);
            }

            // The query is captured before the action view collapses below, and the posted task
            // then submits it in the layout's search view.
            final String actionQuery = mSearchView.getQuery().toString();
            landSearchView.post(new Runnable() {
                @Override
                public void run() {
                    landSearchView.setQuery(actionQuery, true);
                }
            });
            mSearchItem.collapseActionView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Refreshes the scroll state first, so the saved position is current.
        saveListViewPosition();
        savedInstanceState.putParcelable("mListViewState", mListViewState);
        savedInstanceState.putParcelableArrayList("mReportsList", mReportsList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A missing or empty list removes any earlier saved entry, so the next instance loads
        // afresh instead of restoring nothing.
        if (mReportsList == null || mReportsList.isEmpty()) {
            if (mCallbacks.getSavedStates().containsKey(makeTag())) mCallbacks.getSavedStates().remove(makeTag());
            return;
        }

        // The list and scroll state are kept in the activity's bundle under this fragment's tag,
        // where onActivityCreated looks for them.
        saveListViewPosition();
        Bundle outState = new Bundle();
        outState.putParcelable("mListViewState", mListViewState);
        outState.putParcelableArrayList("mReportsList", mReportsList);
        Bundle mainOutState = mCallbacks.getSavedStates();
        mainOutState.putBundle(makeTag(), outState);
    }

    protected abstract void setTitle();

    protected abstract void getReports();

    protected void setReports() {
        setTitle();

        // A non-empty list gets a new adapter, and the saved scroll position is restored after it
        // is attached.
        if (mReportsList != null && mReportsList.size() > 0) {
            mReportsArrayAdapter = new JReportsArrayAdapter(getActivity(), mReportsList);
            mReportsListView.setAdapter(mReportsArrayAdapter);
            mReportsArrayAdapter.notifyDataSetChanged();
            setListViewPosition();
        } else {
            // With no reports, the whole container is hidden; it is looked up in the activity, not
            // in the fragment's own view.
            getActivity().findViewById(R.id.reportsContainer).setVisibility(View.GONE);
        }
    }

    private void setListViewPosition() {
        if (mListViewState != null)
            mReportsListView.onRestoreInstanceState(mListViewState);
    }

    protected void saveListViewPosition() {
        mListViewState = mReportsListView.onSaveInstanceState();
    }

    @Override
    public void filter(String searchText) {
        // Filtering does nothing until an adapter exists, that is, before a non-empty list has
        // been shown.
        if (mReportsArrayAdapter != null) {
            mReportsArrayAdapter.getFilter().filter(searchText);
        }
    }

    protected abstract void setOnItemClickListener();
}
