/*
 * A Marker subclass whose static cleanDefaults drops the default info window and icon that Marker
 * shares across all markers.
 */
package com.draralor.automap.osmdroid.Layers;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

public class MarkerWrapper extends Marker {

    public MarkerWrapper(MapView mapView) {
        super(mapView);
    }

    public static void cleanDefaults() {
        mDefaultInfoWindow = null;
        mDefaultIcon = null;
    }
}
