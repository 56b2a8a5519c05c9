/*
 * Wraps the cross-fading sliding pane so that all touch handling goes through a fling detector:
 * onInterceptTouchEvent and onTouchEvent both return what the detector reports, or false once it
 * is removed. A mostly horizontal fling opens or closes the pane. openPane, closePane and the
 * fling path each notify the registered AdvancedPanelSlideListener first. That listener is picked
 * up in setPanelSlideListener only when it implements the extended interface.
 */
package com.draralor.automap.graphics;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mikepenz.crossfader.view.CrossFadeSlidingPaneLayout;

public class MainSlidingPaneLayout extends CrossFadeSlidingPaneLayout {
    private static final String LOG_TAG = "MainSlidingPaneLayout";
    private GestureDetector flingDetector;
    /**
     * Set only when the listener given to setPanelSlideListener implements
     * AdvancedPanelSlideListener; a plain listener leaves the previous value here.
     */
    private AdvancedPanelSlideListener mSlideListener;


    public MainSlidingPaneLayout(Context context) {
        super(context);
        setFlingDetection();
    }

    public MainSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlingDetection();
    }

    public MainSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFlingDetection();
    }

    public void setFlingDetection() {
        flingDetector = new GestureDetector(this.getContext(), new FlingListener());
    }

    /**
     * After this, both touch methods return false, so the layout neither intercepts nor consumes
     * touches until setFlingDetection is called again.
     */
    public void removeFlingDetection() {
        flingDetector = null;
    }

    @Override
    public void setPanelSlideListener(SlidingPaneLayout.PanelSlideListener listener) {
        super.setPanelSlideListener(listener);
        if (listener instanceof AdvancedPanelSlideListener) {
            mSlideListener = (AdvancedPanelSlideListener) listener;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return flingDetector == null ? false : flingDetector.onTouchEvent(ev);
    }

    @Override
    public boolean openPane() {
        if (mSlideListener != null)
            mSlideListener.beforePanelOpening();
        return super.openPane();
    }

    @Override
    public boolean closePane() {
        if (mSlideListener != null)
            mSlideListener.beforePanelClosing();
        return super.closePane();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return flingDetector == null ? false : flingDetector.onTouchEvent(ev);
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            float distanceX = (e2.getX() - e1.getX());
            float distanceY = (e2.getY() - e1.getY());
            float x = e1.getX();
            // A fling counts only when it is mostly horizontal, covers more than 50 px and is
            // faster than 20 px/s; for example dx=-120, dy=30, vx=-400 passes.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 50 && Math.abs(velocityX) > 20) {
                if (distanceX < 0 && MainSlidingPaneLayout.this.isOpen() && inCloseZone(x)) {
                    if (mSlideListener != null)
                        mSlideListener.beforePanelClosing();
                    // Calls the base closePane directly, because the overridden closePane would
                    // fire beforePanelClosing a second time.
                    MainSlidingPaneLayout.super.closePane();

                    return true;
                } else if (distanceX > 0 && !MainSlidingPaneLayout.this.isOpen() && inOpenZone(x)) {
                    // Opening needs a rightward fling near the left edge.
                    if (mSlideListener != null)
                        mSlideListener.beforePanelOpening();
                    MainSlidingPaneLayout.super.openPane();

                    return true;
                }
            }
            // Any other fling that starts over the open menu is still reported as handled, with no
            // pane change.
            if (MainSlidingPaneLayout.this.isOpen() && inCloseZone(x)) {

                return true;
            }
            return false;
        }

        private boolean inCloseZone(float x) {
            // Child 0 is taken as the menu, so a fling starting left of its width counts as inside
            // the close zone.
            int menuLayoutSize = MainSlidingPaneLayout.this.getChildAt(0).getWidth();
            return x < menuLayoutSize;
        }

        private boolean inOpenZone(float x) {
            // Opening accepts starts up to 100 px right of child 1's left edge; for example a left
            // edge of 80 gives a zone of x < 180.
            int iconsCorner = MainSlidingPaneLayout.this.getChildAt(1).getLeft();
            return x < iconsCorner+100;
        }
    }

    public interface PaneListener {
        void onPaneRedrawed();
    }
}
