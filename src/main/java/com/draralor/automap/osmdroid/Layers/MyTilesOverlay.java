/*
 * Draws WMS tiles and turns each confirmed single tap into a callback. The receiver of that
 * callback later calls showInfoWindow with data to place the bubble at the tapped point. The
 * second constructor leaves the map view and the bubble null. With that constructor,
 * showInfoWindow and hideInfoWindow do nothing and isInfoWindowShown returns false.
 */
package com.draralor.automap.osmdroid.Layers;

import android.content.Context;
import android.view.MotionEvent;

import com.draralor.automap.R;
import com.draralor.automap.osmdroid.InfoWindowListener;
import com.draralor.automap.osmdroid.TilesOverlayListener;

import org.json.JSONObject;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * TilesOverlay that forwards taps to a listener and can show an info window at the tapped point.
 */

public class MyTilesOverlay extends TilesOverlay {
    private MapView mMapView;
    private TilesOverlayListener mListener;
    protected MyTilesOverlayInfoWindow mInfoWindow;

    public MyTilesOverlay(final MapTileProviderBase aTileProvider, final Context aContext,
                          MapView mapView, InfoWindowListener listener) {
        super(aTileProvider, aContext);
        mMapView = mapView;
        // The bubble is created once here and reused for every tap.
        mInfoWindow = new MyTilesOverlayInfoWindow(R.layout.bubble_layer_info, mapView, listener);
    }

    public MyTilesOverlay(final MapTileProviderBase aTileProvider,
                          final ResourceProxy pResourceProxy) {
        super(aTileProvider, pResourceProxy);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        super.onSingleTapConfirmed(e, mapView);
        if(mListener != null)
            mListener.onSingleTapConfirmed(e, mapView);

        // Returning true consumes the tap, so overlays after this one in the event order do not
        // also react to it.
        return true;
    }

    public void setOnTapListener(TilesOverlayListener listener) {
        mListener = listener;
    }

    public void showInfoWindow(MotionEvent e, JSONObject info, boolean animateTo) {
        if(mInfoWindow != null) {
            Projection proj = mMapView.getProjection();
            // Converts the tap's screen pixels to a map point.
            GeoPoint loc = (GeoPoint) proj.fromPixels((int) e.getX(), (int) e.getY());

            // E6 values are microdegrees, so 55751244 becomes 55.751244.
            Double longitude = loc.getLongitudeE6() / 1E6;
            Double latitude = loc.getLatitudeE6() / 1E6;
            // Opened at the tapped point with zero pixel offset.
            mInfoWindow.open(info, new GeoPoint(latitude, longitude), 0, 0);

            if(animateTo)
                mMapView.getController().animateTo(loc);
        }
    }

    public void hideInfoWindow() {
        if(mInfoWindow != null) {
            mInfoWindow.close();
        }
    }

    public boolean isInfoWindowShown() {
        return mInfoWindow != null && mInfoWindow.isOpen();
    }
}
