/*
 * Base osmdroid overlay that holds a flat marker list, regroups it into clusters only when the
 * zoom level changes, and draws and routes touch events to one marker per cluster. Subclasses
 * supply clusterer, which builds the cluster list, and renderer, which gives each cluster its
 * marker. draw calls them in that order, so every cluster has a marker before the drawing and
 * event loops call getMarker. mLastZoomLevel records the zoom of the last pass, and setting it to
 * FORCE_CLUSTERING makes the next draw regroup.
 */
package com.draralor.automap.osmdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.draralor.automap.osmdroid.Layers.MarkerWrapper;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public abstract class MarkerClusterer extends Overlay {

    protected ArrayList<MarkerWrapper> mItems;
    protected Point mPoint;
    /**
     * Result of the last clustering pass; it starts empty, so events that arrive before the first
     * draw find no markers.
     */
    protected ArrayList<StaticClusterMarkersWithLabel> mClusters;
    protected Bitmap mClusterIcon;
    protected int mLastZoomLevel;

    /**
     * -1 never equals a real zoom level, so the zoom comparison in draw sees a change and
     * clustering runs.
     */
    protected static final int FORCE_CLUSTERING = -1;

    public MarkerClusterer(Context ctx){
        super(ctx);
        mItems = new ArrayList<>();
        mPoint = new Point();
        mClusters = new ArrayList<>();
        // Starting at FORCE_CLUSTERING makes the first draw cluster.
        mLastZoomLevel = FORCE_CLUSTERING;
    }

    public void setIcon(Bitmap icon){
        mClusterIcon = icon;
    }

    public void add(MarkerWrapper marker){
        mItems.add(marker);
    }

    /**
     *Forces clustering at next draw.
     */
    public void invalidate(){
        mLastZoomLevel = FORCE_CLUSTERING;
    }

    public MarkerWrapper getItem(int id){
        return mItems.get(id);
    }

    /**
     * Returns the live list, not a copy, which is the same list that subclasses lock on.
     */
    public ArrayList<MarkerWrapper> getItems(){
        return mItems;
    }

    /**
     * Compute the clustering of markers.
     * @param mapView
     * @return the clusters group
     */
    public abstract ArrayList<StaticClusterMarkersWithLabel> clusterer(MapView mapView);

    /**
     * Build the marker corresponding to the given cluster.
     */
    public abstract MarkerWrapper buildClusterMarker(StaticClusterMarkersWithLabel cluster, MapView mapView);

    /**
     * renderer: method called at the end of the clustering to display them on the map.
     * @param clusters the clusters group as computed in clustering method
     */
    public abstract void renderer(ArrayList<StaticClusterMarkersWithLabel> clusters, Canvas canvas, MapView mapView);

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        int zoomLevel = mapView.getZoomLevel();
        //если масштаб карты отличен от предыдущего, запускаем кластеризацию:
        if ((zoomLevel != mLastZoomLevel) && !mapView.isAnimating()){
            mClusters = clusterer(mapView);
            //рендеринг кластеров:
            renderer(mClusters, canvas, mapView);
            mLastZoomLevel = zoomLevel;
        }
        //вывод маркеров всех кластеров:
        for (StaticClusterMarkersWithLabel cluster:mClusters) {
            cluster.getMarker().draw(canvas, mapView, shadow);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (StaticClusterMarkersWithLabel cluster:mClusters) {
            // Clusters are asked in list order, and the first marker that consumes the tap stops
            // the loop; long presses and touches below follow the same rule.
            if (cluster.getMarker().onSingleTapConfirmed(event, mapView)){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        for (StaticClusterMarkersWithLabel cluster:mClusters){
            if (cluster.getMarker().onLongPress(event, mapView))
                return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        for (StaticClusterMarkersWithLabel cluster:mClusters){
            if (cluster.getMarker().onTouchEvent(event, mapView))
                return true;
        }
        return false;
    }
}
