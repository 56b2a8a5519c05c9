// Stand-in for Crossfader (com.mikepenz.crossfader) in this project, written from the project's callers.
package com.mikepenz.crossfader;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.crossfader.view.ICrossFadeSlidingPaneLayout;

/**
 * Puts a sliding pane in the place of the content view: the pane's left panel holds a wide "first"
 * view and a narrow "second" view on top of each other, the content slides over the panel, leaving
 * the second view's width uncovered when closed and the first view's width when open.
 *
 * The base layout's root must be the pane (T); it has the ids "panel" (left child, holding the
 * containers "first" and "second") and "content" (right child). The ids are looked up by name in
 * the application's package, as there is no library R.
 */
public class Crossfader<T extends SlidingPaneLayout & ICrossFadeSlidingPaneLayout> {

    private int mBaseLayout;
    private View mContent;
    private View mFirst;
    private int mFirstWidth;
    private View mSecond;
    private int mSecondWidth;
    private SlidingPaneLayout.PanelSlideListener mPanelSlideListener;
    private T mCrossFadeSlidingPaneLayout;

    public Crossfader withBaseLayout(int baseLayout) {
        mBaseLayout = baseLayout;
        return this;
    }

    public Crossfader withContent(View content) {
        mContent = content;
        return this;
    }

    public Crossfader withFirst(View first, int width) {
        mFirst = first;
        mFirstWidth = width;
        return this;
    }

    public Crossfader withSecond(View second, int width) {
        mSecond = second;
        mSecondWidth = width;
        return this;
    }

    public Crossfader withPanelSlideListener(SlidingPaneLayout.PanelSlideListener panelSlideListener) {
        mPanelSlideListener = panelSlideListener;
        return this;
    }

    @SuppressWarnings("unchecked")
    public Crossfader build() {
        Context context = mContent.getContext();
        ViewGroup contentParent = (ViewGroup) mContent.getParent();
        int contentIndex = contentParent.indexOfChild(mContent);
        ViewGroup.LayoutParams contentParams = mContent.getLayoutParams();
        contentParent.removeView(mContent);

        mCrossFadeSlidingPaneLayout = (T) LayoutInflater.from(context).inflate(mBaseLayout, contentParent, false);
        contentParent.addView(mCrossFadeSlidingPaneLayout, contentIndex, contentParams);

        View panel = mCrossFadeSlidingPaneLayout.findViewById(id(context, "panel"));
        ViewGroup first = (ViewGroup) mCrossFadeSlidingPaneLayout.findViewById(id(context, "first"));
        ViewGroup second = (ViewGroup) mCrossFadeSlidingPaneLayout.findViewById(id(context, "second"));
        ViewGroup content = (ViewGroup) mCrossFadeSlidingPaneLayout.findViewById(id(context, "content"));

        panel.getLayoutParams().width = mFirstWidth;
        first.getLayoutParams().width = mFirstWidth;
        second.getLayoutParams().width = mSecondWidth;
        ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).leftMargin = mSecondWidth;

        first.addView(mFirst, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        second.addView(mSecond, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        content.addView(mContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mCrossFadeSlidingPaneLayout.setSliderFadeColor(Color.TRANSPARENT);
        mCrossFadeSlidingPaneLayout.setCrossFadeViews(first, second);
        if (mPanelSlideListener != null) {
            mCrossFadeSlidingPaneLayout.setPanelSlideListener(mPanelSlideListener);
        }
        return this;
    }

    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Opens the pane when it is closed, closes it when it is open.
     */
    public void crossFade() {
        if (isCrossFaded()) {
            mCrossFadeSlidingPaneLayout.closePane();
        } else {
            mCrossFadeSlidingPaneLayout.openPane();
        }
    }

    public boolean isCrossFaded() {
        return mCrossFadeSlidingPaneLayout.isOpen();
    }

    public T getCrossFadeSlidingPaneLayout() {
        return mCrossFadeSlidingPaneLayout;
    }

    public View getSecond() {
        return mSecond;
    }
}
