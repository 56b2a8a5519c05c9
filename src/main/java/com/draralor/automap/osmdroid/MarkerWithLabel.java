/*
 * A car marker that draws its icon only when the position lies within the map's bounding box
 * enlarged by 10%, and draws a car label bitmap centred 20 dp below the position. Icon bounds and
 * an enlarged hit rectangle are recomputed lazily after setIcon marks them dirty. hitTest relies
 * on the rectangle from the last draw. The one-argument constructor leaves the car, the label
 * drawer and the density unset, so no label is drawn and the hit margin is zero.
 */
package com.draralor.automap.osmdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class MarkerWithLabel extends MarkerWrapper {
    private static final String LOG_TAG = MarkerWithLabel.class.getSimpleName();

    private CarLabelDrawer mCarLabelDrawer;
    private Car mCar;
    private float mDensity;
    /**
     * Built from the car on the first draw and reused on later draws.
     */
    private Bitmap mLabelBitmap;

    // Icon bounds enlarged by a margin, used for hit testing
    private Rect mHitRect = null;

    /**
     * Starts true so the first draw computes the bounds.
     */
    private boolean mDirty = true;

    public MarkerWithLabel(MapView mapView) {
        super(mapView);
    }

    public MarkerWithLabel(MapView mapView, Car car) {
        super(mapView);

        mCar = car;
        mDensity = mapView.getResources().getDisplayMetrics().density;
        mCarLabelDrawer = new CarLabelDrawer(mapView.getContext());
    }

    public Car getCar() {
        return mCar;
    }

    @Override
    public void setIcon(Drawable icon) {
        super.setIcon(icon);
        mDirty = true;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // show markers only in boundingBox
        BoundingBoxE6 theBoundingBox = mapView.getBoundingBox().increaseByScale(1.1f);
        if(!theBoundingBox.contains(getPosition())) {
            return;
        }

        if (shadow)
            return;
        if (mIcon == null)
            return;

        Projection pj = mapView.getProjection();
        pj.toPixels(mPosition, mPositionPixels);

        if (mDirty) {
            int width = mIcon.getIntrinsicWidth();
            int height = mIcon.getIntrinsicHeight();
            Rect rect = new Rect(0, 0, width, height);
            // Shifts the icon so that the anchor sits on the position. For example, a 40x60 icon
            // with anchor (0.5, 1) gets the bounds (-20, -60, 20, 0).
            rect.offset(-(int) (mAnchorU * width), -(int) (mAnchorV * height));
            mIcon.setBounds(rect);

            // Adds 10 dp to each side length. At density 2, a 40x60 icon gets a 60x80 hit
            // rectangle, offset to (-30, -80, 30, 0) with the same anchor.
            int hitWidth = (int) (width   + 10f * mDensity);
            int hitHeight = (int) (height + 10f * mDensity);
            mHitRect = new Rect(0, 0, hitWidth, hitHeight);
            mHitRect.offset(-(int) (mAnchorU * hitWidth), -(int) (mAnchorV * hitHeight));
            mDirty = false;
        }

        // A flat marker turns only by its bearing. Otherwise the map's orientation is also
        // applied, which keeps the icon upright relative to the screen.
        float rotation = mFlat ? -mBearing : mapView.getMapOrientation() - mBearing;
        drawAt(canvas, mIcon, mPositionPixels.x, mPositionPixels.y, false, rotation);

        if (mCar != null) {
            if(mLabelBitmap == null)
                mLabelBitmap = mCarLabelDrawer.createLabelBitmap(mCar);

            if (mLabelBitmap != null) {
                // Centred horizontally on the position and placed 20 dp below it.
                canvas.drawBitmap(mLabelBitmap, mPositionPixels.x - mLabelBitmap.getWidth() / 2, mPositionPixels.y + 20 * mDensity, null);
            }
        }
    }

    @Override
    public boolean hitTest(MotionEvent event, MapView mapView) {
        boolean hit = false;
        if (mHitRect != null) {
            Projection pj = mapView.getProjection();
            pj.toPixels(mPosition, mPositionPixels);
            Rect screenRect = pj.getIntrinsicScreenRect(); // intrinsic screen rect for this mapview, in actual screen pixels
            // Turns the tap into coordinates relative to the marker position, the same frame as
            // mHitRect.
            int x = -mPositionPixels.x + screenRect.left + (int)event.getX();
            int y = -mPositionPixels.y + screenRect.top + (int)event.getY();
            hit = mHitRect.contains(x, y);
        }
        return hit;
    }
}
