/*
 * Shows the cars of the selected groups as a searchable list and passes a chosen car to the host
 * activity through FragmentsCallbacks. Cars are read from the CARS store in an AsyncTask, filtered
 * by active state and group and then by tag, and put into a CarsArrayAdapter. A switch then lets
 * the user include inactive cars; it saves the preference, reloads the list and asks the activity
 * to update the map. In handset mode the action bar search item is used, otherwise an in-layout
 * search view. forSearchOnly marks an instance that closes when its search collapses.
 */
package com.draralor.automap.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.draralor.automap.R;
import com.draralor.automap.adapters.CarsArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Groups;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_cars)
public class CarsFragment extends BaseFragment {
    private static final String LOG_TAG = "CarsFragment";
    /**
     * Holds the cars currently shown, after the active, group and tag filters; it is replaced on
     * each load or reload.
     */
    private List<Car> cars = new ArrayList<>();
    private CarsArrayAdapter mCarsArrayAdapter;
    private FragmentsCallbacks mCallbacks;
    private AsyncTask<Void, Void, List<Car>> mCarsTask;
    @ViewById
    ListView carsListView;
    @ViewById
    SearchView mLandSearchView;
    @ViewById
    LinearLayout searchContainer;
    @ViewById
    SwitchCompat showInactive;

    /**
     * Set by setForSearchOnly. It is cleared when the exit slide ends or when the layout switches
     * to the in-layout search.
     */
    private boolean forSearchOnly = false;

    public static CarsFragment newInstance() {
        return new CarsFragment_();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setHasOptionsMenu(true);
        // The host must implement FragmentsCallbacks; the rethrow only adds a clearer message.
        try {
            mCallbacks = (FragmentsCallbacks)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentsCallbacks");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // mSearchView and mSearchItem are used after the base class's menu setup in super. In
        // handset mode, a query already typed into the in-layout search view is carried over into
        // the expanded action bar search.
        if (getActivity() != null && Utils.inHandsetMode()) {
            mSearchView.setQueryHint(getString(R.string.search_hint_cars));
            SearchView landSearchView = (SearchView) searchContainer.findViewById(R.id.mLandSearchView);
            String query = landSearchView.getQuery().toString();
            if (!query.isEmpty()) {
                mSearchItem.expandActionView();
                mSearchView.setQuery(query, true);
            }
            // A search-only instance opens with its search expanded. Collapsing that search clears
            // the query and removes this fragment, instead of just closing the field.
            if (forSearchOnly) {
                MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        CarsFragment.this.mSearchView.setQuery("", true);
                        CarsFragment.this.mCallbacks.getNavigationHelper().removeFragment();
                        return true;
                    }
                });
                mSearchItem.expandActionView();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTitle = getString(R.string.fragment_cars);
        showTitle();

        // Outside handset mode, the in-layout search container is shown and set up with the cars
        // hint.
        if (!Utils.inHandsetMode()) {
            searchContainer.setVisibility(View.VISIBLE);
            SearchView landSearchView = (SearchView)searchContainer.findViewById(R.id.mLandSearchView);
            configureLandSearch(landSearchView, getString(R.string.search_hint_cars));
        }

        getCars();
    }

    /**
     * The listener is attached before setChecked, so restoring a saved true value fires it once
     * and reloads the list with inactive cars included.
     */
    private void initShowInactiveSwitcher() {
        showInactive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CarsFragment.this.showInactive(isChecked);
            }
        });
        showInactive.setChecked(Prefs.getShowInactiveCars());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The options menu, and with it the action bar search, is enabled only in handset mode.
        boolean handsetMode = Utils.inHandsetMode();
        setHasOptionsMenu(handsetMode);
        if (handsetMode) {
            getActivity().invalidateOptionsMenu();
            searchContainer.setVisibility(View.GONE);
        } else {
            searchContainer.setVisibility(View.VISIBLE);
            if (mSearchView != null) {
                final SearchView landSearchView = (SearchView)searchContainer.findViewById(R.id.mLandSearchView);
                // The action bar query is copied into the in-layout search view. The setQuery call
                // is posted to that view's queue, so it runs after the visibility change above.
                final String actionQuery = mSearchView.getQuery().toString();
                if (!getString(R.string.search_hint_cars).equals(landSearchView.getQueryHint())) {
                    configureLandSearch(landSearchView, getString(R.string.search_hint_cars));
                }
                landSearchView.post(new Runnable() {
                    @Override
                    public void run() {
                        landSearchView.setQuery(actionQuery, true);
                    }
                });

                // A search-only instance loses its collapse listener here, so collapsing the
                // action item on the next line does not remove the fragment.
                if (forSearchOnly) {
                    MenuItemCompat.setOnActionExpandListener(mSearchItem, null);
                    forSearchOnly = false;
                }
                mSearchItem.collapseActionView();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Any progress dialog is closed on both resume and pause, so one left by getCars does not
        // stay up across a pause.
        dismissProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    @Override
    public void onDestroyView() {
        // The load's result goes to the list view, which goes with the view; the next view loads
        // again in onActivityCreated.
        if (mCarsTask != null) {
            mCarsTask.cancel(false);
        }
        super.onDestroyView();
    }

    private void getCars() {
        mCarsTask = new AsyncTask<Void, Void, List<Car>>() {
            @Override
            protected void onPreExecute() {
                // The dialog is shown only when the cars store is not ready yet; a ready store
                // fills the list without it.
                if (!StoreManager.getInstance().isStoreReady(Stores.CARS)) {
                    CarsFragment.this.showProgressDialog();
                }
            }
            @Override
            protected List<Car> doInBackground(Void... voids) {
                Store carStore = StoreManager.getInstance().getStore(Stores.CARS);
                // The active-state and group filter runs first, then the tag filter runs on its
                // result.
                List<Car> cars = carStore.getAll();
                cars = filterCarsByTag(filterCarByActive(cars));
                return cars;
            }
            @Override
            protected void onPostExecute(List<Car> cars) {
                CarsFragment.this.setCars(cars);
                CarsFragment.this.dismissProgressDialog();
                // The switch is wired only after the first list is set, because its listener calls
                // reloadCars, which uses mCarsArrayAdapter.
                initShowInactiveSwitcher();
            }
        }.execute();
    }

    private void setCars(List<Car> carList) {
        cars = carList;
        mCarsArrayAdapter = new CarsArrayAdapter(getActivity(), cars);
        carsListView.setAdapter(mCarsArrayAdapter);
        carsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row view carries its car id as a Long tag.
                CarsFragment.this.mCallbacks.showFoundCar((Long) view.getTag());
                // In handset mode the search is collapsed. Unless this is a search-only instance,
                // whose collapse listener already removes it, the fragment is then removed.
                // Outside handset mode the in-layout query is cleared instead.
                if (Utils.inHandsetMode()) {
                    CarsFragment.this.mSearchItem.collapseActionView();
                    if (!CarsFragment.this.forSearchOnly) {
                        CarsFragment.this.mCallbacks.getNavigationHelper().removeFragment();
                    }
                } else {
                    CarsFragment.this.mLandSearchView.setQuery("", true);
                }
            }
        });
        // An empty list is hidden here; reloadCars shows it again once cars appear.
        if (cars.size() == 0) {
            carsListView.setVisibility(View.GONE);
        }
    }

    private List<Car> filterCarByActive(List<Car> cars) {
        Groups groupsStore = (Groups)StoreManager.getInstance().getStore(Stores.GROUPS);
        List<Long> mCheckedGroupIds = groupsStore.getSelectedGroupsId();
        List<Car> carList = new ArrayList<>();

        for (Car car : cars) {
            // A car is kept only if its state is not -1, its group is among the selected groups,
            // and it is either active (state 1) or inactive cars are shown. For example, a car
            // with state 0 in a selected group appears only when the preference is on.
            if (car.getActiveState() != -1) {
                if (mCheckedGroupIds.contains(car.getGroupId())) {
                    if (car.getActiveState() == 1 || Prefs.getShowInactiveCars()) {
                        carList.add(car);
                    }
                }
            }
        }
        return carList;
    }

    private List<Car> filterCarsByTag(List<Car> cars) {
        // Returns the same list instance it received, after passing it with the activity's tag ids
        // to Cars.filterCarsByTag; the return value of that call is not used.
        ArrayList<Long> carTagIds = mCallbacks.getCarsTagIds();
        Cars.filterCarsByTag(carTagIds, cars);
        return cars;
    }

    private void reloadCars() {
        // Repeats the filtering from getCars synchronously on the calling thread, then gives the
        // new list to the existing adapter instead of building a new one.
        Store carsStore = StoreManager.getInstance().getStore(Stores.CARS);
        List<Car> cars = carsStore.getAll();
        cars = filterCarByActive(cars);
        this.cars = filterCarsByTag(cars);
        mCarsArrayAdapter.setCarList(this.cars);
        // Visibility is set both ways here, which undoes a hide done earlier by setCars.
        carsListView.setVisibility(this.cars.size() == 0 ? View.GONE : View.VISIBLE);

        // Re-applies the non-empty query of whichever search view is in use for the current mode.
        // notifyDataSetChanged is called only when no query was applied.
        boolean queryIsNotEmpty = false;
        if (this.cars.size() > 0) {
            SearchView searchView;
            if (Utils.inHandsetMode()) {
                searchView = this.mSearchView;
            } else {
                searchView = mLandSearchView;
            }
            if (searchView.getQuery() != null) {
                String s = searchView.getQuery().toString();
                if (!s.isEmpty()) {
                    filter(s);
                    queryIsNotEmpty = true;
                }
            }
        }

        if (!queryIsNotEmpty) {
            mCarsArrayAdapter.notifyDataSetChanged();
        }
    }

    public void setForSearchOnly() {
        this.forSearchOnly = true;
    }

    public boolean isForSearchOnly() {
        return this.forSearchOnly;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator;
        // Only a search-only instance that is leaving slides to the bottom; every other transition
        // uses the base animator.
        if (forSearchOnly && !enter) {
            animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_to_bottom);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The activity may be gone by the time the animation runs, hence the null
                    // checks.
                    if (CarsFragment.this.getActivity() != null) {
                        Utils.hideSoftKeyboard(CarsFragment.this.getActivity());
                    }
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (CarsFragment.this.getActivity() != null) {
                        // When the slide ends, the main container is hidden, the menu is rebuilt
                        // and the search-only mark is cleared.
                        CarsFragment.this.getActivity().findViewById(R.id.mainContainer).setVisibility(View.GONE);
                        CarsFragment.this.getActivity().invalidateOptionsMenu();
                        CarsFragment.this.forSearchOnly = false;
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }
                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            animator = super.onCreateAnimator(transit, enter, nextAnim);
        }
        return animator;
    }

    @Override
    public void filter(String query) {
        // The adapter exists only after the first load, so queries made before it are ignored.
        if (mCarsArrayAdapter != null) {
            mCarsArrayAdapter.getFilter().filter(query);
        }
    }

    public void showInactive(boolean show) {
        // The preference is saved first because filterCarByActive reads it during reloadCars; the
        // map is then updated to match.
        Prefs.setShowInactiveCars(show);
        reloadCars();
        mCallbacks.updateMap();
    }
}
