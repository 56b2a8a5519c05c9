package com.draralor.automap.osmdroid;

import android.view.MotionEvent;

import org.osmdroid.views.MapView;

/**
 * Receives the single taps that reach a tiles overlay.
 */
public interface TilesOverlayListener {

    void onSingleTapConfirmed(MotionEvent e, MapView mapView);
}
