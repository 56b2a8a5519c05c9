/*
 * Shows the tags as a checkable list where the user ticks single tags or toggles all of them, and
 * recomputes which cars and group counters the selected tags enable. On activity creation the list
 * comes from the saved instance state, from a bundle the host keeps under makeTag(), or from a
 * load in getTags, which then hands off to setTags on the UI thread to build the adapter. Each
 * selection change runs updateActivityInfo in an AsyncTask that updates cars and groups in the
 * stores, passes the selected tag ids to the host and asks it to refresh map statistics. onDestroy
 * writes the list and scroll state back to the host's bundle so a later instance can skip the
 * load.
 */
package com.draralor.automap.fragments;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draralor.automap.R;
import com.draralor.automap.adapters.TagsArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.models.Tag;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.stores.Tags;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;

@EFragment(R.layout.fragment_tags)
public class TagsFragment extends BaseFragment {

    //@formatter:off

	private static final String LOG_TAG = TagsFragment.class.getSimpleName();

    /**
     * The host activity, cast in onActivityCreated, which supplies the shared saved-state bundle
     * and receives tag ids and statistics refreshes.
     */
    private FragmentsCallbacks mCallbacks;

	/**
	 * Null until loaded or restored; the click and toggle handlers flip isSelected on these
	 * objects in place.
	 */
	private ArrayList<Tag> mTagsList;

    /**
     * Filled only by getTags, keyed by group id; a list restored from a bundle leaves it unset.
     */
    private LongSparseArray<Group> mGroupsMap;

    private TagsArrayAdapter mTagsArrayAdapter;

    /**
     * Number of selected tags, kept in step by the row click handler, countChecked and the toggle
     * listener.
     */
    private int checkedCount = 0;
    /**
     * True when every tag is selected; it picks the toggle label (hide_all or show_all) and which
     * way the next toggle goes.
     */
    private boolean allSelected;

    @ViewById ListView mTagsListView;
    @ViewById LinearLayout tagsContainer;
    @ViewById TextView toggleAllTags;

	private Parcelable mListViewState;

	//@formatter:on

    public static TagsFragment newInstance() {
        // The generated subclass does the view injection and the @Background and @UiThread
        // dispatch.
        return new TagsFragment_();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu carries the action-bar search item used in handset mode.
        setHasOptionsMenu(true);
    }

    @AfterViews
    public void main() {
        mTitle = getString(R.string.tags);
        showTitle();

        searchContainer = (LinearLayout) getView().findViewById(R.id.searchContainer);

        mTagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tag tag = mTagsArrayAdapter.getItem(position);
                tag.isSelected = !tag.isSelected;
                if (tag.isSelected) {
                    checkedCount++;
                } else {
                    checkedCount--;
                }
                // With 5 tags, ticking the fifth makes checkedCount 5, so allSelected is forced
                // false and the simulated toggle click flips it to true, selects all and sets the
                // hide_all label.
                if (checkedCount == mTagsList.size()) {
                    allSelected = false;
                    toggleAllTags.performClick();
                } else if(checkedCount == 0) {
                    // Unticking the last selected tag forces allSelected true so the simulated
                    // click flips it to false, clears every tag and sets checkedCount to 0.
                    allSelected = true;
                    toggleAllTags.performClick();
                } else if (allSelected) {
                    allSelected = false;
                    toggleAllTags.setText(getResources().getString(R.string.show_all));
                }
                // The row's checkbox is set directly through its holder instead of redrawing the
                // whole list.
                TagsArrayAdapter.Holder viewHolder = (TagsArrayAdapter.Holder) view.getTag();
                viewHolder.checkBox.setChecked(tag.isSelected);
                // True means no tag is selected, so the tag filter is cleared.
                updateActivityInfo(checkedCount == 0);
            }
        });

        // Outside handset mode the search view is embedded in the layout rather than in the action
        // bar.
        if (!Utils.inHandsetMode()) {
            searchContainer.setVisibility(View.VISIBLE);
            SearchView landSearchView = (SearchView) searchContainer.findViewById(R.id.mLandSearchView);
            configureLandSearch(landSearchView, getString(R.string.search_hint_tags));
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCallbacks = (FragmentsCallbacks) getActivity();

        Bundle savedStates = savedInstanceState;

        if (savedStates == null) {
            // Without system state, fall back to the bundle onDestroy stored in the host under
            // this fragment's tag.
            savedStates = mCallbacks.getSavedStates().getBundle(makeTag());
        }

        if (savedStates != null) {

            mTagsList = savedStates.getParcelableArrayList("mTagsList");

            mListViewState = savedStates.getParcelable("mListViewState");

            setTags();

        } else {
            // The dialog is dismissed by setTags or by reportException.
            showProgressDialog();
            getTags();
        }

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (Utils.inHandsetMode()) {
            mSearchItem.setTitle(R.string.search_hint_tags);
            mSearchView.setQueryHint(getString(R.string.search_hint_tags));
            // Carries a query typed in the embedded search view over to the action-bar search view
            // and submits it.
            SearchView landSearchView = (SearchView) searchContainer.findViewById(R.id.mLandSearchView);
            String query = landSearchView.getQuery().toString();
            if (!query.isEmpty()) {
                mSearchItem.expandActionView();
                mSearchView.setQuery(query, true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final boolean handsetMode = Utils.inHandsetMode();
        // The options menu, and with it the action-bar search, exists only in handset mode.
        setHasOptionsMenu(handsetMode);
        if (handsetMode) {
            getActivity().invalidateOptionsMenu();
            searchContainer.setVisibility(View.GONE);
        } else {
            searchContainer.setVisibility(View.VISIBLE);
            if (mSearchView != null) {
                final SearchView landSearchView = (SearchView) searchContainer.findViewById(R.id.mLandSearchView);
                final String actionQuery = mSearchView.getQuery().toString();
                if (!getString(R.string.search_hint_tags).equals(landSearchView.getQueryHint()))
                    configureLandSearch(landSearchView, getString(R.string.search_hint_tags));
                // Posted so the query is set on a later pass of the UI queue, after the view has
                // been configured.
                landSearchView.post(new Runnable() {
                    @Override
                    public void run() {
                        landSearchView.setQuery(actionQuery, true);
                    }
                });
                // The embedded view now holds the query, so the action-bar search is closed.
                mSearchItem.collapseActionView();
            }
        }
    }

    @Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		saveListViewPosition();

		outState.  putParcelable			("mListViewState", mListViewState);
		outState.  putParcelableArrayList	("mTagsList", mTagsList);

	}

    @Override
    public void onDestroyView() {
        // The generated subclass clears the injected views after this.
        saveListViewPosition();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // This cancels a getTags() call that is still running or queued under the "tagsThread"
        // id, whether or not a list came yet.
        BackgroundExecutor.cancelAll("tagsThread", true);

        // Only a non-empty list is kept; otherwise any stale entry is dropped so the next instance
        // reloads.
        if (mTagsList != null && !mTagsList.isEmpty()) {

            saveListViewPosition();

            Bundle bundle = new Bundle();

            bundle.putParcelableArrayList("mTagsList", mTagsList);

            bundle.putParcelable("mListViewState", mListViewState);

            Bundle savedStates = mCallbacks.getSavedStates();
            savedStates.putBundle(makeTag(), bundle);

        } else {
            if (mCallbacks.getSavedStates().containsKey(makeTag())) {
                mCallbacks.getSavedStates().remove(makeTag());
            }
        }
    }

	/**
	 * Runs on the AndroidAnnotations executor under the id that onDestroy cancels.
	 */
	@Background(id = "tagsThread")
	protected void getTags() {

		try {

			Tags tags = (Tags) StoreManager.getInstance().getStore(Stores.TAGS);
            mTagsList = (ArrayList<Tag>) tags.getAll();

            List<Group> groups = StoreManager.getInstance().getStore(Stores.GROUPS).getAll();
            mGroupsMap = new LongSparseArray<> ();
            for (Group group : groups) {
                mGroupsMap.put(group.getId(), group);
            }

		} catch (final Exception e) {
            // On failure mTagsList keeps its earlier value, possibly null, and setTags then hides
            // the container.
            reportException(e);
		}

        setTags();

	}

    /**
     * Recounts from scratch; mTagsList must be non-null.
     */
    void countChecked() {
        checkedCount = 0;
        for (Tag tag : mTagsList) {
            if (tag.isSelected) checkedCount++;
        }
    }

	@UiThread
	protected void setTags() {

		// A null or empty list hides the whole tags container.
		if (mTagsList != null && !mTagsList.isEmpty()) {

            countChecked();

            mTagsArrayAdapter = new TagsArrayAdapter(getActivity(), mTagsList);

            mTagsListView.setAdapter(mTagsArrayAdapter);

            mTagsListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

            // For example 3 of 3 tags selected gives true and the hide_all label.
            allSelected = checkedCount == mTagsList.size();

            toggleAllTags.setText(getResources().getString(allSelected ? R.string.hide_all : R.string.show_all));
            toggleAllTags.setOnClickListener(mToggleAllListener);

			if (mListViewState != null) {
				// Restored after the adapter is set so the saved position applies to a filled
				// list.
				mTagsListView.onRestoreInstanceState(mListViewState);
			}
		
		} else {
            tagsContainer.setVisibility(View.GONE);
        }

		dismissProgressDialog();

	}

    private View.OnClickListener mToggleAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Applies to every tag in mTagsList, including rows a search filter currently hides.
            allSelected = !allSelected;
            for (Tag tag : mTagsList) {
                tag.isSelected = allSelected;
            }
            mTagsArrayAdapter.notifyDataSetChanged();
            toggleAllTags.setText(getResources().getString(allSelected ? R.string.hide_all : R.string.show_all));
            checkedCount = allSelected ? mTagsList.size() : 0;
            // True when the toggle has just cleared every tag.
            updateActivityInfo(!allSelected);
        }
    };

    @Override
    public void filter(String query) {
        if (mTagsArrayAdapter != null) {
            // The adapter's Filter runs the filtering asynchronously and republishes the rows.
            mTagsArrayAdapter.getFilter().filter(query);
        }
    }

    private void updateActivityInfo(final boolean cleanTags) {
        new AsyncTask<Void, Void, Void> () {
            @Override
            protected Void doInBackground(Void... params) {

                List<Car> cars = StoreManager.getInstance().getStore(Stores.CARS).getAll();
                // Clearing resets each group's tagged counters to its full totals, enables every
                // car and passes null ids to the host.
                if (cleanTags) {
                    List<Group> groups = StoreManager.getInstance().getStore(Stores.GROUPS).getAll();
                    for (Group group : groups) {
                        group.setTotalTagged(group.getTotal());
                        group.setActiveTagged(group.getActive());
                        group.setInactiveTagged(group.getInactive());
                    }
                    for (Car car : cars) {
                        car.setEnabledByTags(true);
                    }
                    mCallbacks.setCarsTagIds(null);
                } else {
                    boolean isEnabled;
                    int add;
                    ArrayList<Long> carsTagIds = new ArrayList<>();
                    Tags tags = (Tags) StoreManager.getInstance().getStore(Stores.TAGS);

                    // Selected ids are collected from the tag store's own tags.
                    for (Tag tag : tags.getAll()) {
                        if (tag.isSelected)  carsTagIds.add(tag.getId());
                    }
                    for (Car car : cars) {
                        isEnabled = false;
                        // A car is enabled if any of its tags is selected; a car with tags 4 and 9
                        // where only 9 is selected is enabled.
                        for (long id : car.getTagsIds()) {
                            if (tags.getById(id).isSelected) {
                                isEnabled = true;
                                break;
                            }
                        }
                        // Only cars whose state changed move the counters: becoming enabled adds 1
                        // to the group's total, and to active or inactive for state 1 or 0; other
                        // states change only the total.
                        if (isEnabled != car.isEnabledByTags()){
                            car.setEnabledByTags(isEnabled);
                            add = isEnabled ? 1 : -1;
                            // The store's group: a list restored from a bundle comes without mGroupsMap.
                            Group group = (Group) StoreManager.getInstance().getStore(Stores.GROUPS).getById(car.getGroupId());
                            group.setTotalTagged(group.getTotalTagged() + add);
                            if (car.getActiveState() == 1) {
                                group.setActiveTagged(group.getActiveTagged() + add);
                            } else if (car.getActiveState() == 0) {
                                group.setInactiveTagged(group.getInactiveTagged() + add);
                            }
                        }
                    }
                    mCallbacks.setCarsTagIds(carsTagIds);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after the store updates above finish.
                mCallbacks.updateMapStatistics();
            }
        }.execute();
    }

	private void saveListViewPosition() {
		// Once the view is gone (onDestroy) the position taken in onDestroyView stays.
		if (mTagsListView != null) {
			mListViewState = mTagsListView.onSaveInstanceState();
		}
	}

	@UiThread
	protected void reportException(final Exception e) {

		// Other exception types show no toast.
		if (e instanceof NoConnectionException) {
			Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
		} else if (e instanceof NoHttpResponseException) {
			Toast.makeText(getActivity(), getString(R.string.server_is_not_available), Toast.LENGTH_LONG).show();
		}

		// Closes any progress dialog left by the load and logs the trace.
		if (e != null) {
			dismissProgressDialog();
			e.printStackTrace();
		}

	}

}
