// Stand-in for the MuPDF Android viewer (com.artifex.mupdfdemo) in this project, written from the project's callers.
package com.artifex.mupdfdemo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shows the PDF file given as the intent's data (a file Uri), titled with the extra "title", with a
 * search action in the toolbar. Needs an AppCompat theme without an action bar.
 */
public class MuPDFActivity extends AppCompatActivity {
    private static final String LOG_TAG = "MuPDFActivity";
    private static final int MENU_SEARCH = Menu.FIRST;

    /**
     * A new process starts with true; the opener sets it false just before starting this activity,
     * so an instance that the system restores into a new process closes at once.
     */
    public static boolean RECREATED_WITH_PROCESS = true;

    private MuPDFCore mCore;
    private SearchViewCallbacks mSearchCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RECREATED_WITH_PROCESS) {
            finish();
            return;
        }
        setContentView(R.layout.mupdf_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.mupdf_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("title"));

        try {
            mCore = new MuPDFCore(this, getIntent().getData().getPath());
        } catch (IOException e) {
            Log.e(LOG_TAG, "cannot open " + getIntent().getData(), e);
            Toast.makeText(this, R.string.mupdf_cannot_open, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // a hit from an earlier document must not be drawn on this one
        SearchTaskResult.set(null);
        MuPDFReaderView docView = new MuPDFReaderView(this, mCore);
        ((FrameLayout) findViewById(R.id.mupdf_container)).addView(docView);
        mSearchCallbacks = new SearchViewCallbacks(this, mCore, docView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search)
                .setIcon(android.R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_SEARCH:
                startActionMode(mSearchCallbacks);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSearchCallbacks != null) {
            mSearchCallbacks.stopSearchTask();
        }
        if (mCore != null) {
            mCore.onDestroy();
        }
    }
}
