// Stand-in for the MuPDF Android viewer (com.artifex.mupdfdemo) in this project, written from the project's callers.
package com.artifex.mupdfdemo;

import android.graphics.RectF;

/**
 * A page where the search text was found, with the hits' boxes in PDF points from the page's top
 * left. The current hit is kept statically; the reader view highlights it.
 */
public class SearchTaskResult {
    public final String txt;
    public final int pageNumber;
    public final RectF[] searchBoxes;

    private static SearchTaskResult sCurrent;

    SearchTaskResult(String txt, int pageNumber, RectF[] searchBoxes) {
        this.txt = txt;
        this.pageNumber = pageNumber;
        this.searchBoxes = searchBoxes;
    }

    public static SearchTaskResult get() {
        return sCurrent;
    }

    public static void set(SearchTaskResult result) {
        sCurrent = result;
    }
}
