/*
 * Shared base for the app's fragments: a blocking progress dialog, the title shown in the toolbar,
 * and a search field that sends typed text to filter(). On handsets, search is a collapsible menu
 * item built in onCreateOptionsMenu. Tablet layouts wire their own SearchView through
 * configureLandSearch. Subclasses react through three hooks: they override filter() to apply
 * queries, override cancelCommand() to stop work when the dialog is cancelled, and set mTitle
 * before calling showTitle(). The host activity must be a BaseActivity, and a MainActivity for the
 * search-expand path.
 */
package com.draralor.automap.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.activities.BaseActivity;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.utils.Utils;

public abstract class BaseFragment extends Fragment {
	private static final String LOG_TAG = BaseFragment.class.getSimpleName();

	public static final String PROGRESS_DIALOG = "progress_dialog";

	public static final String TITLE = "title";

	protected ProgressDialogFragment mProgress;
	protected String mTitle = "";

	SearchView mSearchView;
	MenuItem mSearchItem;
	LinearLayout searchContainer;

	private boolean showSearchView = true;

	/**
	 * The dialog is built here and starts non-cancelable. Its cancel callback is routed to
	 * cancelCommand(), so a subclass that allows cancelling can stop its own work.
	 */
	protected BaseFragment() {
		mProgress = new ProgressDialogFragment();
		mProgress.setCancelable(false);
		mProgress.setDialogFragmentListener(new DialogFragmentListener() {
			@Override
			public void onCancel() {
				cancelCommand();
			}
		});
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A clickable root consumes touches, so taps do not fall through to views under this
		// fragment.
		view.setClickable(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissed on pause, so a dialog this fragment showed is not left up once the fragment
		// stops being active.
		dismissProgressDialog();
	}

	public void showProgressDialog() {
		if (mProgress != null) {
			mProgress.showProgressDialog(getFragmentManager(), PROGRESS_DIALOG);
		}
	}

	public void dismissProgressDialog() {
		if (mProgress != null) {
			mProgress.dismissProgressDialog();
		}
	}

	public void setCancelable(boolean cancelable) {
		if (mProgress != null) {
			mProgress.setCancelable(cancelable);
		}
	}

	/**
	 * override in descendant to stop async actions
	 */
	public void cancelCommand() {
	}

	protected ActionBar getActionBar() {
		// Casts the host, which throws if the activity is not a BaseActivity.
		return ((BaseActivity) getActivity()).getSupportActionBar();
	}

	public String makeTag() {
		return getClass().getSimpleName();
	}

	// fragment part

	public void showTitle() {
		BaseActivity activity = (BaseActivity) getActivity();
		if (activity == null) {
			Log.e(LOG_TAG, "showTitle while no activity");
			return;
		}
		View d = activity.findViewById(R.id.toolbar);
		ActionBar actionBar = activity.getSupportActionBar();
		if (!Utils.inHandsetMode() && activity instanceof MainActivity) {
			// When the main toolbar is hidden, the follow-mode toolbar is the one on screen, so
			// its title view is used instead.
			if (d != null && d.getVisibility() != View.VISIBLE) {
				d = activity.findViewById(R.id.toolbar_follow_mode);
			}

			if (d != null) {
				final View titleContainer = d.findViewById(R.id.actionBarTitleContainer);
				if (titleContainer != null) {
					titleContainer.setVisibility(View.VISIBLE);
					TextView title = (TextView) titleContainer.findViewById(R.id.actionBarTitle);
					if (title != null) {
						title.setText(mTitle);
					}
				}
			}
		} else if (actionBar != null) {
			if (d.getVisibility() != View.VISIBLE) {
				d = activity.findViewById(R.id.toolbar_follow_mode);

				final View titleContainer = d.findViewById(R.id.actionBarTitleContainer);

				titleContainer.setVisibility(View.VISIBLE);
				TextView title = (TextView) titleContainer.findViewById(R.id.actionBarTitle);
				title.setText(mTitle);

			} else {
				Log.d(LOG_TAG, "showTitle - setDisplayShowHomeEnabled");
				actionBar.setDisplayShowCustomEnabled(false);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setTitle(mTitle);
			}

			// Hide ToolBar Content if exist
			d = d.findViewById(R.id.toolbarContent);
			if (d != null) {
				d.setVisibility(View.GONE);
			}
		} else {
			Log.e(LOG_TAG, "actionBar is null");
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (getActivity() == null) {
			return;
		}
		// The search menu item is built only on handsets. Tablet layouts attach their own
		// SearchView through configureLandSearch.
		if (!Utils.inHandsetMode()) {
			return;
		}

		inflater.inflate(R.menu.searchview_in_menu, menu);
		mSearchItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) mSearchItem.getActionView();
		// A large maximum width keeps the expanded field from being clamped, so it can span the
		// toolbar.
		mSearchView.setMaxWidth(4000);
		mSearchView.setIconifiedByDefault(false);
		mSearchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.textfield_searchview);
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				filter(newText);
				// Returning false leaves the SearchView's default handling in place after
				// filtering.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				filter(query);
				return false;
			}
		});

		MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				((MainActivity) getActivity()).getNavigationHelper().closeMenu();
				// Returning true lets the item expand. Opening search first closes the navigation
				// menu, which requires the host to be a MainActivity.
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clearing the text fires onQueryTextChange, so filter("") runs and the list
				// resets when search collapses.
				mSearchView.setQuery("", false);
				return true;
			}
		});
		mSearchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The flag is read only when the menu is prepared. A change made through showSearchView()
		// appears the next time the menu is prepared.
		if (!showSearchView) {
			MenuItem searchItem = menu.findItem(R.id.action_search);
			if (searchItem != null) {
				searchItem.setVisible(false);
			}
		}
	}

	/**
	 * Default does nothing. Fragments that list items override it to apply the query.
	 */
	public void filter(String chars) {
		// noop
	}

	public void showSearchView(boolean isShowy) {
		showSearchView = isShowy;
	}

	// Tablet part

	void configureLandSearch(SearchView land, String SearchHint) {
		land.findViewById(R.id.search_plate).setBackgroundResource(android.R.color.transparent);
		land.setQueryHint(SearchHint);
		land.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				filter(newText);
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				filter(query);
				return false;
			}
		});
	}

	public void cleanLandSearch() {
		// Does nothing while no container is set. Clearing the text reaches filter("") through
		// onQueryTextChange.
		if (searchContainer != null) {
			SearchView search = (SearchView) searchContainer.findViewById(R.id.mLandSearchView);
			search.setQuery("", true);
		}
	}

	/**
	 * Gives the same result as the instance makeTag() for an object of exactly that class.
	 */
	public static String makeTag(Class cls) {
		return cls.getSimpleName();
	}

	public static boolean addedFromPopup(String tag) {
		// Compares against the AndroidAnnotations subclasses, because fragments built through them
		// report those names from makeTag(). tag must not be null.
		if (tag.equals(makeTag(CarFragment_.class)) || tag.equals(makeTag(LayersObjectsFragment_.class))) {
			return true;
		}

		return false;
	}
}
