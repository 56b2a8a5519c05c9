// Stand-in for the MuPDF Android viewer (com.artifex.mupdfdemo) in this project, written from the project's callers.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

/**
 * Looks for a text page by page in the background and reports the first page with a hit on the UI
 * thread, or shows a "text not found" toast.
 */
public abstract class SearchTask {
    private static final String LOG_TAG = "SearchTask";

    private final Context mContext;
    private final MuPDFCore mCore;
    private AsyncTask<Void, Void, SearchTaskResult> mSearchTask;

    public SearchTask(Context context, MuPDFCore core) {
        mContext = context;
        mCore = core;
    }

    protected abstract void onTextFound(SearchTaskResult result);

    /**
     * Searches from displayPage in the direction given (1 forward, -1 backward). When searchPage,
     * the page of the last hit, is the displayed page, the search starts on the next page in that
     * direction instead. A running search is stopped first.
     */
    public void go(final String text, final int direction, int displayPage, int searchPage) {
        stop();
        final int startPage = searchPage == displayPage ? displayPage + direction : displayPage;
        mSearchTask = new AsyncTask<Void, Void, SearchTaskResult>() {
            @Override
            protected SearchTaskResult doInBackground(Void... params) {
                try {
                    for (int page = startPage; page >= 0 && page < mCore.countPages() && !isCancelled(); page += direction) {
                        RectF[] boxes = mCore.searchPage(page, text);
                        if (boxes.length > 0) {
                            return new SearchTaskResult(text, page, boxes);
                        }
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "search failed", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(SearchTaskResult result) {
                if (result != null) {
                    onTextFound(result);
                } else {
                    Toast.makeText(mContext, R.string.text_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        };
        mSearchTask.execute();
    }

    public void stop() {
        if (mSearchTask != null) {
            mSearchTask.cancel(false);
            mSearchTask = null;
        }
    }
}
