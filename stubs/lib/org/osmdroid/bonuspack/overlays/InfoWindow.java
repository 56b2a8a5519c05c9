// Stand-in for osmbonuspack (org.osmdroid.bonuspack.overlays) in this project, written from the project's callers.
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.View;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * A bubble view inflated once from a layout and shown on the MapView at a GeoPoint, with its
 * bottom centre at the point plus the given offset.
 */
public abstract class InfoWindow {

    protected View mView;
    protected MapView mMapView;
    private boolean mIsVisible = false;

    public InfoWindow(int layoutResId, MapView mapView) {
        mMapView = mapView;
        mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, (ViewGroup) mapView.getParent(), false);
        mView.setTag(this);
    }

    public View getView() {
        return mView;
    }

    /**
     * An open bubble is closed first, so onClose runs for the old item before onOpen for the new.
     */
    public void open(Object object, GeoPoint position, int offsetX, int offsetY) {
        close();
        MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY);
        mMapView.addView(mView, params);
        mIsVisible = true;
        onOpen(object);
    }

    public void close() {
        if (mIsVisible) {
            mIsVisible = false;
            mMapView.removeView(mView);
            onClose();
        }
    }

    public boolean isOpen() {
        return mIsVisible;
    }

    public abstract void onOpen(Object item);

    public abstract void onClose();
}
