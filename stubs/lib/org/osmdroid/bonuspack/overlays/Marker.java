// Stand-in for osmbonuspack (org.osmdroid.bonuspack.overlays) in this project, written from the project's callers.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * An icon at a GeoPoint, anchored at (mAnchorU, mAnchorV) of its size (default: bottom centre) and
 * rotated clockwise by setRotation degrees. A tap on the icon goes to the click listener or, without
 * one, opens the info window above the icon.
 */
public class Marker extends Overlay {

    protected static Drawable mDefaultIcon = null;
    /**
     * There is no bubble layout of its own here, so this stays null unless a caller sets it.
     */
    protected static MarkerInfoWindow mDefaultInfoWindow = null;

    protected Drawable mIcon;
    protected GeoPoint mPosition;
    protected Point mPositionPixels = new Point();
    protected float mAnchorU = 0.5f;
    protected float mAnchorV = 1.0f;
    protected boolean mFlat = false;
    protected float mBearing = 0.0f;
    protected boolean mPanToView = true;
    protected MarkerInfoWindow mInfoWindow;
    protected OnMarkerClickListener mOnMarkerClickListener;
    protected String mTitle;
    protected Object mRelatedObject;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker, MapView mapView);
    }

    public Marker(MapView mapView) {
        super(mapView.getContext());
        mPosition = new GeoPoint(0.0, 0.0);
        if (mDefaultIcon == null) {
            mDefaultIcon = mResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default);
        }
        mIcon = mDefaultIcon;
        mInfoWindow = mDefaultInfoWindow;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public void setPosition(GeoPoint position) {
        mPosition = position.clone();
    }

    /**
     * Degrees clockwise, as a heading.
     */
    public void setRotation(float rotation) {
        mBearing = rotation;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setPanToView(boolean panToView) {
        mPanToView = panToView;
    }

    public void setInfoWindow(MarkerInfoWindow infoWindow) {
        mInfoWindow = infoWindow;
    }

    public MarkerInfoWindow getInfoWindow() {
        return mInfoWindow;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setRelatedObject(Object relatedObject) {
        mRelatedObject = relatedObject;
    }

    public Object getRelatedObject() {
        return mRelatedObject;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /**
     * Opens the info window with its bottom centre on the top centre of the icon.
     */
    public void showInfoWindow() {
        if (mInfoWindow == null) {
            return;
        }
        int offsetX = (int) (mIcon.getIntrinsicWidth() * (0.5f - mAnchorU));
        int offsetY = (int) (mIcon.getIntrinsicHeight() * (0.0f - mAnchorV));
        mInfoWindow.open(this, mPosition, offsetX, offsetY);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mIcon == null) {
            return;
        }
        Projection pj = mapView.getProjection();
        pj.toPixels(mPosition, mPositionPixels);
        int width = mIcon.getIntrinsicWidth();
        int height = mIcon.getIntrinsicHeight();
        Rect rect = new Rect(0, 0, width, height);
        rect.offset(-(int) (mAnchorU * width), -(int) (mAnchorV * height));
        mIcon.setBounds(rect);
        float rotation = mFlat ? -mBearing : mapView.getMapOrientation() - mBearing;
        drawAt(canvas, mIcon, mPositionPixels.x, mPositionPixels.y, false, rotation);
    }

    /**
     * Compares the tap with the icon bounds set by the last draw, both relative to the position.
     */
    public boolean hitTest(MotionEvent event, MapView mapView) {
        if (mIcon == null) {
            return false;
        }
        Projection pj = mapView.getProjection();
        pj.toPixels(mPosition, mPositionPixels);
        Rect screenRect = pj.getIntrinsicScreenRect();
        int x = -mPositionPixels.x + screenRect.left + (int) event.getX();
        int y = -mPositionPixels.y + screenRect.top + (int) event.getY();
        return mIcon.getBounds().contains(x, y);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        if (!hitTest(event, mapView)) {
            return false;
        }
        if (mOnMarkerClickListener != null) {
            return mOnMarkerClickListener.onMarkerClick(this, mapView);
        }
        showInfoWindow();
        if (mPanToView) {
            mapView.getController().animateTo(mPosition);
        }
        return true;
    }
}
