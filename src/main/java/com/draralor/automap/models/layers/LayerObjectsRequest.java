/*
 * Captures one map tap as a request object: the layer ids, the map view's measured pixel size, its
 * visible bounds and the touch point. The constructor reads everything from the MapView and
 * MotionEvent at once, so the object is a snapshot of that moment. It stores the values and
 * exposes no methods to read them.
 */
package com.draralor.automap.models.layers;

import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.views.MapView;

public class LayerObjectsRequest {
    private class ScreenPixels {
        private int x, y;

        private ScreenPixels(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    private class Point {
        private float x, y;

        private Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private class Extent {
        private class CompassCoords {
            private double lat, lng;
            private CompassCoords(double lat, double lng) {
                this.lat = lat;
                this.lng = lng;
            }
        }

        private CompassCoords _southWest, _northEast;

        /**
         * Arguments come in north, south, east, west order and are regrouped into a south-west
         * corner and a north-east corner.
         */
        public Extent(double latN, double latSouth, double lngE, double lngW) {
            this._southWest = new CompassCoords(latSouth, lngW);
            this._northEast = new CompassCoords(latN, lngE);

        }
    }


    private List<Long> layersId;
    private ScreenPixels size;
    private Extent extent;
    private Point point;

    public LayerObjectsRequest(List<Long> layersId, MapView mapView, MotionEvent e) {
        // Android reports measured sizes as 0 until the view has been measured, so a tap taken
        // before layout gives a 0 by 0 size.
        int height = mapView.getMeasuredHeight();
        int width = mapView.getMeasuredWidth();
        // The bounding box gives integer microdegrees, and dividing by 1E6 turns them into decimal
        // degrees, for example 55750000 / 1E6 = 55.75.
        double latN = mapView.getBoundingBox().getLatNorthE6() / 1E6;
        double latS = mapView.getBoundingBox().getLatSouthE6() / 1E6;
        double lngE = mapView.getBoundingBox().getLonEastE6() / 1E6;
        double lngW = mapView.getBoundingBox().getLonWestE6() / 1E6;
        float eX = e.getX();
        float eY = e.getY();

        this.layersId = layersId;
        this.size = new ScreenPixels(width, height);
        this.extent = new Extent(latN, latS, lngE, lngW);
        this.point = new Point(eX, eY);
    }
}
