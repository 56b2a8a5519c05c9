/*
 * A my-location overlay that, on enable, falls back to the last known system location when the
 * provider has no fix yet. If no such location exists either, it reports failure. The third
 * constructor also makes the location circle fully transparent.
 */
package com.draralor.automap.osmdroid;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.LocationUtils;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MyLocation extends MyLocationNewOverlay {
    public MyLocation(Context context, MapView mapView) {
        super(context, mapView);
    }

    public MyLocation(Context context, IMyLocationProvider myLocationProvider, MapView mapView) {
        super(context, myLocationProvider, mapView);
    }

    public MyLocation(IMyLocationProvider myLocationProvider, MapView mapView, ResourceProxy resourceProxy) {
        super(myLocationProvider, mapView, resourceProxy);
        // make location circle invisible
        mCirclePaint.setARGB(0, 51, 144, 197);
    }

    @Override
    public boolean enableMyLocation(IMyLocationProvider myLocationProvider) {
        boolean success = super.enableMyLocation(myLocationProvider);
        // The fallback only runs when enabling succeeded but no location has arrived yet.
        if(success && getMyLocation() == null) {
            LocationManager locationManager = (LocationManager) mMapView.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location lastLocation = LocationUtils.getLastKnownLocation(locationManager);
            if(lastLocation == null) {
                // With neither a fix nor a last known location, the call reports failure even
                // though the provider was enabled.
                success = false;
            } else {
                setLocation(lastLocation);
                // Redraws so the seeded location shows immediately.
                mMapView.postInvalidate();
            }
        }

        return success;
    }
}
