/*
 * Runs in-document text search from an action-mode search bar: onCreateActionMode inflates the
 * bar, takes its query field and previous/next buttons, and wires them to a SearchTask. Hits go
 * into the static SearchTaskResult holder, and the reader view is told to re-set up its children
 * so it can act on the new or cleared result. The search text is kept in a field shared by the
 * query listener and both buttons. onCreateActionMode must run before the buttons or search views
 * are used, and onDestroyActionMode clears the text and the result.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

class SearchViewCallbacks implements ActionMode.Callback {
    private static final String LOG_TAG = "SearchViewCallbacks";

    private MuPDFReaderView mDocView;
    private SearchTask searchTask;
    private AppCompatActivity activity;
    private SearchView searchView;
    private ImageButton searchBackward;
    private ImageButton searchForward;
    private String searchText;
    /**
     * True from the end of onCreateActionMode until searchModeOff runs in onDestroyActionMode.
     */
    private boolean searching = false;

    public SearchViewCallbacks(final AppCompatActivity activity, final MuPDFCore core, MuPDFReaderView docView) {
        this.activity = activity;
        mDocView = docView;

        // On each hit, the result is published first, then the reader jumps to its page, then
        // children are re-set up so they read the new result.
        searchTask = new SearchTask(activity, core) {
            @Override
            protected void onTextFound(SearchTaskResult result) {
                SearchTaskResult.set(result);
                // Ask the ReaderView to move to the resulting page
                mDocView.setDisplayedViewIndex(result.pageNumber);
                // Make the ReaderView act on the change to SearchTaskResult
                // via overridden onChildSetup method.
                mDocView.resetupChildren();
            }
        };
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);

        MenuItem mSearchItem = menu.findItem(R.id.searchButton);

        searchView = (SearchView) mSearchItem.getActionView().findViewById(R.id.searchView);
        searchBackward = (ImageButton) mSearchItem.getActionView().findViewById(R.id.searchPrevButton);
        searchForward = (ImageButton) mSearchItem.getActionView().findViewById(R.id.searchNextButton);

        searchBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty query shows the not-found toast instead of starting a search.
                if (searchText.equals("")) {
                    Toast.makeText(SearchViewCallbacks.this.activity, SearchViewCallbacks.this.activity.getString(R.string.text_not_found), Toast.LENGTH_SHORT).show();
                } else {
                    // Searches backward (direction -1) starting from the page currently on screen.
                    SearchViewCallbacks.this.search(-1, mDocView.getDisplayedViewIndex());
                }
            }
        });

        // Same as the backward button but with direction 1.
        searchForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchText.equals("")) {
                    Toast.makeText(SearchViewCallbacks.this.activity, SearchViewCallbacks.this.activity.getString(R.string.text_not_found), Toast.LENGTH_SHORT).show();
                } else {
                    SearchViewCallbacks.this.search(1, mDocView.getDisplayedViewIndex());
                }
            }
        });

        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundResource(R.drawable.textfield_searchview);
        searchView.setQueryHint(activity.getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Keeps searchText current on every keystroke, so the buttons search for what is
                // typed even before it is submitted.
                searchText = newText;
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchText = query;

                // A submitted query that differs from the text of the last hit drops that hit and
                // refreshes the pages before the new search.
                if (SearchTaskResult.get() != null && !getSearchText().equals(SearchTaskResult.get().txt)) {
                    SearchTaskResult.set(null);
                    mDocView.resetupChildren();
                }

                // Hides the keyboard and clears focus so the page is visible while results come
                // in.
                InputMethodManager inputMethodManager = (InputMethodManager) SearchViewCallbacks.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                searchView.clearFocus();

                // A submit always searches forward from page 0, unlike the buttons, which start at
                // the displayed page.
                if (!getSearchText().equals("")) {
                    SearchViewCallbacks.this.search(1, 0);
                }

                return true;
            }
        });

        // Refills the field with any earlier text, for example a value given through
        // setSearchText, then focuses it and forces the keyboard open.
        searchView.setQuery(getSearchText(), false);
        searchView.requestFocus();
        InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
        searching = true;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The bar's controls have their own click listeners, so menu item clicks are not handled
        // here.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears both the stored text and the field before dropping the current hit.
        searchText = "";
        searchView.setQuery("", true);

        searchModeOff();
    }

    private void searchModeOff() {
        SearchTaskResult.set(null);
        // Make the ReaderView act on the change to SearchTaskResult
        // via overridden onChildSetup method.
        mDocView.resetupChildren();
        searching = false;
    }

    /**
     * Passes the page of the last hit, or -1 when there is none, along with the direction and
     * start page, so the task knows where the previous result was.
     */
    private void search(int direction, int pageIndex) {
        int searchPage = -1;
        SearchTaskResult r = SearchTaskResult.get();

        if (r != null) {
            searchPage = r.pageNumber;
        }

        searchTask.go(getSearchText(), direction, pageIndex, searchPage);
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * Stops the running search task.
     */
    public void stopSearchTask() {
        searchTask.stop();
    }

    public boolean isSearching() {
        return searching;
    }
}
