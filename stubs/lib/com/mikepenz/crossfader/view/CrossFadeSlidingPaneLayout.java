// Stand-in for Crossfader (com.mikepenz.crossfader) in this project, written from the project's callers.
package com.mikepenz.crossfader.view;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * SlidingPaneLayout that keeps its own slide listener for the cross fade and passes every event on
 * to the listener set with setPanelSlideListener.
 */
public class CrossFadeSlidingPaneLayout extends SlidingPaneLayout implements ICrossFadeSlidingPaneLayout {

    private View mFirst;
    private View mSecond;
    private PanelSlideListener mListener;
    private boolean mLaidOut = false;

    public CrossFadeSlidingPaneLayout(Context context) {
        super(context);
        init();
    }

    public CrossFadeSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CrossFadeSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                setOffset(slideOffset);
                if (mListener != null) {
                    mListener.onPanelSlide(panel, slideOffset);
                }
            }

            @Override
            public void onPanelOpened(View panel) {
                setOffset(1.0f);
                if (mListener != null) {
                    mListener.onPanelOpened(panel);
                }
            }

            @Override
            public void onPanelClosed(View panel) {
                setOffset(0.0f);
                if (mListener != null) {
                    mListener.onPanelClosed(panel);
                }
            }
        });
    }

    @Override
    public void setPanelSlideListener(PanelSlideListener listener) {
        mListener = listener;
    }

    @Override
    public void setCrossFadeViews(View first, View second) {
        mFirst = first;
        mSecond = second;
        setOffset(0.0f);
    }

    /**
     * An openPane before the first layout opens the pane without a slide event, so the fade is set
     * from the state the first layout ends in.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!mLaidOut) {
            mLaidOut = true;
            setOffset(isOpen() ? 1.0f : 0.0f);
        }
    }

    /**
     * 0 shows only the second view, 1 only the first.
     */
    @Override
    public void setOffset(float slideOffset) {
        if (mFirst == null || mSecond == null) {
            return;
        }
        mFirst.setAlpha(slideOffset);
        mSecond.setAlpha(1.0f - slideOffset);
        mFirst.setVisibility(slideOffset > 0.0f ? View.VISIBLE : View.INVISIBLE);
        mSecond.setVisibility(slideOffset < 1.0f ? View.VISIBLE : View.INVISIBLE);
    }
}
