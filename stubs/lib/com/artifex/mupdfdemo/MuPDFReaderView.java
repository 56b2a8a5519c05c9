// Stand-in for the MuPDF Android viewer (com.artifex.mupdfdemo) in this project, written from the project's callers.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

/**
 * Shows one page at a time, fitted into the view, with the page number under it and the hits of
 * the current SearchTaskResult highlighted. A horizontal fling, or a tap on the left or right
 * third, turns the page.
 */
public class MuPDFReaderView extends View {
    private static final String LOG_TAG = "MuPDFReaderView";

    private final MuPDFCore mCore;
    private final GestureDetector mGestureDetector;
    private final Paint mHighlightPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private int mCurrent = 0;
    private AsyncTask<Void, Void, Bitmap> mDrawTask;
    // the page the bitmap shows, and its pixels per point
    private Bitmap mBitmap;
    private int mBitmapPage;
    private float mBitmapScale;

    public MuPDFReaderView(Context context, MuPDFCore core) {
        super(context);
        mCore = core;
        setBackgroundColor(Color.GRAY);
        mHighlightPaint.setColor(0x80FFD600);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        // Only flings and taps are handled here, so a page is always shown whole and fitted to the
        // view; MuPDF's own reader view also zooms with pinch gestures and scrolls within a zoomed
        // page, which this stub does not.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                setDisplayedViewIndex(mCurrent + (velocityX < 0 ? 1 : -1));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (e.getX() < getWidth() / 3) {
                    setDisplayedViewIndex(mCurrent - 1);
                } else if (e.getX() > getWidth() * 2 / 3) {
                    setDisplayedViewIndex(mCurrent + 1);
                }
                return true;
            }
        });
    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    /**
     * Pages outside the document are ignored.
     */
    public void setDisplayedViewIndex(int index) {
        if (index < 0 || index >= mCore.countPages() || index == mCurrent) {
            return;
        }
        mCurrent = index;
        drawPage();
    }

    /**
     * Redraws the page so that it shows the hits of the current SearchTaskResult.
     */
    public void resetupChildren() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawPage();
    }

    private void drawPage() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (mDrawTask != null) {
            mDrawTask.cancel(false);
        }
        final int page = mCurrent;
        PointF size = mCore.getPageSize(page);
        // room for the page number under the page
        float height = getHeight() - 2 * mTextPaint.getFontSpacing();
        final float scale = Math.min(getWidth() / size.x, height / size.y);
        mDrawTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    return mCore.drawPage(page, scale);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "cannot draw page " + page, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                mBitmap = bitmap;
                mBitmapPage = page;
                mBitmapScale = scale;
                invalidate();
            }
        };
        mDrawTask.execute();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        float left = (getWidth() - mBitmap.getWidth()) / 2f;
        float top = (getHeight() - 2 * mTextPaint.getFontSpacing() - mBitmap.getHeight()) / 2f;
        canvas.drawBitmap(mBitmap, left, top, null);

        SearchTaskResult result = SearchTaskResult.get();
        if (result != null && result.pageNumber == mBitmapPage) {
            for (RectF box : result.searchBoxes) {
                mRect.set(left + box.left * mBitmapScale, top + box.top * mBitmapScale,
                        left + box.right * mBitmapScale, top + box.bottom * mBitmapScale);
                canvas.drawRect(mRect, mHighlightPaint);
            }
        }
        canvas.drawText((mBitmapPage + 1) + " / " + mCore.countPages(), getWidth() / 2f,
                top + mBitmap.getHeight() + 1.5f * mTextPaint.getFontSpacing(), mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
}
