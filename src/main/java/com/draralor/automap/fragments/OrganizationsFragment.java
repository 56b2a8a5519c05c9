/*
 * Shows the organizations once the store has been read on a background thread, then keeps the show
 * all / hide all toggle in step with the checkboxes. onActivityCreated takes the host as
 * FragmentsCallbacks and starts getOrganizations, which hands over to setOrganizations on the UI
 * thread to build the adapter and work out allSelected. Checkbox changes come back through
 * mCheckBoxListListener and answers of GroupsFragment through onActivityResult; after loading,
 * both reach the label through setAllSelected. onDestroy cancels the load by its thread id.
 */
package com.draralor.automap.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.adapters.CheckBoxListListener;
import com.draralor.automap.adapters.OrganizationsArrayAdapter;
import com.draralor.automap.enums.State;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Utils;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.api.BackgroundExecutor;

/**
 * Lists the organizations with a checkbox each (all its groups on the map or none) and a show all
 * / hide all toggle. Tapping an organization opens its groups in GroupsFragment, which reports back
 * through onActivityResult.
 */
@EFragment(R.layout.fragment_organizations)
public class OrganizationsFragment extends BaseFragment {

    private static final String LOG_TAG = OrganizationsFragment.class.getSimpleName();

    private FragmentsCallbacks mCallbacks;

    private List<Organization> mOrganizationsList;

    private OrganizationsArrayAdapter mOrganizationsArrayAdapter;

    // true while no organization is NOT_SELECTED; the toggle then offers "hide all"
    private boolean allSelected;

    @ViewById
    ListView organizationsList;
    @ViewById
    TextView toggleAllOrganizations;
    @StringRes
    String hide_all, show_all;

    /**
     * Returns the generated subclass, which wires the annotated views, string resources and
     * threads; a plain new OrganizationsFragment would leave them unset.
     */
    public static OrganizationsFragment newInstance() {
        return new OrganizationsFragment_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the handset search item gets no
        // hint.
        setHasOptionsMenu(true);
    }

    @AfterViews
    public void main() {
        mTitle = getString(R.string.organizations_title);
        showTitle();

        searchContainer = (LinearLayout) getView().findViewById(R.id.searchContainer);

        organizationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Organization organization = mOrganizationsArrayAdapter.getItem(position);
                GroupsFragment groupsFragment = GroupsFragment.newInstance(organization.getName(), organization.getId());
                // The request code lets onActivityResult pick out GroupsFragment's answer, which
                // is sent back to this target fragment.
                groupsFragment.setTargetFragment(OrganizationsFragment.this, GroupsFragment.GROUPS_FRAGMENT_ANSWER);
                mCallbacks.getNavigationHelper().setFragment(groupsFragment, false);
            }
        });

        // On tablets the search view lives in the layout, so it is shown and set up here; on
        // handsets onCreateOptionsMenu sets the hint on the menu search instead.
        if (!Utils.inHandsetMode()) {
            searchContainer.setVisibility(View.VISIBLE);
            SearchView landSearchView = (SearchView) searchContainer.findViewById(R.id.mLandSearchView);
            configureLandSearch(landSearchView, getString(R.string.organizations_search_hint));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Throws ClassCastException if the host does not implement FragmentsCallbacks; it must be
        // set before getOrganizations starts, since that body uses it.
        mCallbacks = (FragmentsCallbacks) getActivity();

        // Stays up until setOrganizations dismisses it.
        showProgressDialog();
        getOrganizations();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (Utils.inHandsetMode()) {
            mSearchItem.setTitle(R.string.organizations_search_hint);
            mSearchView.setQueryHint(getString(R.string.organizations_search_hint));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Back from GroupsFragment: an organization may have become partly selected.
        if (!hidden && mOrganizationsArrayAdapter != null) {
            mOrganizationsArrayAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load still queued or running under that id, allowing an interrupt, so it does
        // not go on after the fragment is destroyed.
        BackgroundExecutor.cancelAll("organizationsThread", true);
        super.onDestroy();
    }

    /**
     * Off the UI thread: the store may still be loading, and the car counts of each organization
     * are recounted.
     */
    @Background(id = "organizationsThread")
    protected void getOrganizations() {
        mOrganizationsList = StoreManager.getInstance().getStore(Stores.ORGANIZATIONS).getAll();
        mCallbacks.getMapFragment().getCarsStatistics().setCountCarsOrgs();
        setOrganizations();
    }

    @UiThread
    protected void setOrganizations() {
        mOrganizationsArrayAdapter = new OrganizationsArrayAdapter(getActivity(), mOrganizationsList);
        mOrganizationsArrayAdapter.setCheckBoxListListeners(mCheckBoxListListener);
        organizationsList.setAdapter(mOrganizationsArrayAdapter);

        // Starts true and is cleared by any NOT_SELECTED organization; partly selected ones count
        // as selected. For SELECTED_ALL and SELECTED_NOT_ALL the label reads hide all; add one
        // NOT_SELECTED and it reads show all. An empty list leaves it true.
        allSelected = true;
        for (Organization organization : mOrganizationsList) {
            if (organization.getSelected() == State.NOT_SELECTED) {
                allSelected = false;
            }
        }
        toggleAllOrganizations.setText(allSelected ? hide_all : show_all);
        toggleAllOrganizations.setOnClickListener(mToggleAllListener);

        dismissProgressDialog();
    }

    /**
     * Selects or clears every organization and all their groups.
     */
    private View.OnClickListener mToggleAllListener = new View.OnClickListener() {
        // With allSelected true the tap clears everything, otherwise it selects everything, so one
        // unchecked organization makes the tap check them all.
        @Override
        public void onClick(View v) {
            // The adapter reports the new state back through mCheckBoxListListener.
            mOrganizationsArrayAdapter.toggleCheckBoxes(!allSelected);
            mOrganizationsArrayAdapter.notifyDataSetChanged();
            mCallbacks.updateMapStatistics();
        }
    };

    /**
     * Given to the adapter in setOrganizations; each callback sets allSelected and the label
     * through setAllSelected.
     */
    private CheckBoxListListener mCheckBoxListListener = new CheckBoxListListener() {
        @Override
        public void onCheckedAll() {
            setAllSelected(true);
        }

        @Override
        public void onCheck() {
            setAllSelected(false);
        }
    };

    /**
     * Keeps the flag and the label together; it touches a view, so callers must be on the UI
     * thread.
     */
    private void setAllSelected(boolean selected) {
        allSelected = selected;
        toggleAllOrganizations.setText(allSelected ? hide_all : show_all);
    }

    /**
     * GroupsFragment.updateOrg calls this from a background thread.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored; GROUPS_FRAGMENT_CHECKED_ALL gives hide all, any other
        // result code gives show all.
        if (requestCode == GroupsFragment.GROUPS_FRAGMENT_ANSWER) {
            updateOrganizations(resultCode == GroupsFragment.GROUPS_FRAGMENT_CHECKED_ALL);
        }
    }

    /**
     * Hops to the UI thread, since both steps touch views.
     */
    @UiThread
    protected void updateOrganizations(boolean allChecked) {
        setAllSelected(allChecked);
        mOrganizationsArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void filter(String query) {
        // The search view can call this before setOrganizations has built the adapter; such a
        // query is dropped.
        if (mOrganizationsArrayAdapter != null) {
            mOrganizationsArrayAdapter.getFilter().filter(query);
        }
    }
}
