/*
 * Groups car markers on an osmdroid map into radius-based clusters and draws each cluster either
 * as its single car marker or as a pie-chart icon showing the organization mix and the car count.
 * When a draw finds a new zoom level at or below mZoomLevelWithoutClustering, clusterer converts
 * the pixel radius to meters, snapshots mItems and splits the snapshot into clusters, then
 * renderer gives each cluster a marker. Above that level the raw markers are drawn and tapped
 * directly. mItems is shared by the add, draw, clustering and tap paths, which all lock on it.
 */
package com.draralor.automap.osmdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.draralor.automap.R;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.graphics.PieChartView;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

public class CustomDBSCAN extends MarkerClusterer {

    private static final String LOG_TAG = CustomDBSCAN.class.getSimpleName();

    /**
     * Radius in meters that expandCluster compares GeoPoint distances against; recomputed on every
     * clusterer run.
     */
    protected double mConvertedRadius;
    /**
     * Cluster radius in screen pixels; convertRadiusFromPixel turns it into meters for the current
     * view.
     */
    protected int mRadius = 50;
    /**
     * Zoom levels at or below this value are clustered; above it every marker is drawn and tapped
     * on its own.
     */
    protected int mZoomLevelWithoutClustering = 13;
    public float mAnchorU = 0.5f;
    public float mAnchorV = 0.5f;

    protected Paint mTextPaint;
    public float mTextAnchorU = 0.5f;
    public float mTextAnchorV = 0.5f;

    /**
     * Working copy of mItems used by clusterer: each marker is removed once it is placed in a
     * cluster, so the clustering loop ends when the copy is empty.
     */
    private ArrayList<MarkerWithLabel> mClonedMarkers;
    private MapFragment mMapFragment;
    /**
     * Scratch map from organization id to car count, cleared and refilled for each cluster icon.
     */
    private Map<Long, Float> mOrgCountMap;

    public CustomDBSCAN(MapFragment mapFragment) {

        super(mapFragment.getActivity());
        mMapFragment = mapFragment;

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(15.0f);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
        mOrgCountMap = new HashMap<>();
    }

    /**
     * Locks on mItems because draw, clusterer and the tap handler read the same list under this
     * lock.
     */
    public void add(MarkerWrapper marker) {
        synchronized (mItems) {
            super.add(marker);
        }
    }

    public ArrayList<StaticClusterMarkersWithLabel> clusterer(MapView mapView) {

        ArrayList<StaticClusterMarkersWithLabel> clusters = new ArrayList<>();
        convertRadiusFromPixel(mapView);
        synchronized (mItems) {
            // Cloning under the lock lets clustering run on a private snapshot while add keeps
            // changing mItems.
            mClonedMarkers = (ArrayList<MarkerWithLabel>) mItems.clone();
        }
        // Greedy pass: the first remaining marker seeds a cluster and pulls in every remaining
        // marker within the radius of it. Each marker lands in exactly one cluster, and the
        // grouping depends on list order.
        while (!mClonedMarkers.isEmpty()) {
            MarkerWithLabel m = mClonedMarkers.get(0);
            StaticClusterMarkersWithLabel cluster = createCluster(m);
            clusters.add(cluster);
        }
        return clusters;
    }

    private StaticClusterMarkersWithLabel createCluster(MarkerWithLabel m) {

        CarInfoWindow bubble = mMapFragment.getMapHelper().getInfoWindow();
        // Stays 0 when no info window is open for a car; otherwise the car whose bubble is open is
        // kept out of every cluster so its marker stays on its own.
        Long bubbledCarId = 0l;
        if (bubble != null && bubble.isOpened() && bubble.getCar() != null) {
            bubbledCarId = bubble.getCar().getId();
        }
        StaticClusterMarkersWithLabel cluster = new StaticClusterMarkersWithLabel(m);
        // Removing the seed before expanding keeps it from being matched as its own neighbour.
        mClonedMarkers.remove(m);
        expandCluster(cluster, m, bubbledCarId);
        return cluster;
    }

    private void expandCluster(StaticClusterMarkersWithLabel cluster, MarkerWithLabel rootClusterMarker, Long notClusteredCarId) {

        // A seed that is the bubbled car gets no neighbours, which leaves a one-marker cluster.
        if (rootClusterMarker.getCar().getId().equals(notClusteredCarId)) {
            return;
        }
        Iterator<MarkerWithLabel> it = mClonedMarkers.iterator();
        while (it.hasNext()) {
            MarkerWithLabel neighbourOfRootMarker = it.next();
            Long neighbourCarId = neighbourOfRootMarker.getCar().getId();
            // Distances are measured from the seed only, not from markers already added, so
            // membership does not spread from neighbour to neighbour.
            if (!neighbourCarId.equals(notClusteredCarId)) {
                int distanceToPoint = rootClusterMarker.getPosition().distanceTo(neighbourOfRootMarker.getPosition());
                if (distanceToPoint <= mConvertedRadius) {
                    cluster.add(neighbourOfRootMarker);
                    // Removing through the iterator drops the marker from the snapshot while the
                    // loop is still walking it.
                    it.remove();
                }
            }
        }
    }

    public MarkerWithLabel buildClusterMarker(StaticClusterMarkersWithLabel cluster, MapView mapView) {

        MarkerWithLabel m = new MarkerWithLabel(mapView);
        m.setPosition(cluster.getPosition());
        m.setInfoWindow(null);
        m.setAnchor(mAnchorU, mAnchorV);
        m.setPanToView(false);

        // Tapping a cluster cancels the layer controller, centres the map on the cluster and zooms
        // in one level; returning false leaves the tap unconsumed.
        m.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                mMapFragment.getLayerController().cancel();
                mapView.getController().animateTo(marker.getPosition());
                mapView.getController().zoomIn();
                return false;
            }
        });

        mOrgCountMap.clear();
        for (int i = 0; i < cluster.getSize(); i++) {
            Long orgId = cluster.getItem(i).getCar().getOrganizationId();
            if (mOrgCountMap.containsKey(orgId)) {
                mOrgCountMap.put(orgId, mOrgCountMap.get(orgId) + 1.0f);
            } else {
                mOrgCountMap.put(orgId, 1.0f);
            }
        }

        // values() and keySet() of the same unchanged HashMap iterate in matching order, so each
        // pie slice lines up with the colour added below for its organization.
        List<Float> values = new ArrayList<>(mOrgCountMap.values());
        List<Integer> colors = new ArrayList<>();
        Store orgStore = StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);
        for (Long key : mOrgCountMap.keySet()) {
            Organization org = (Organization) orgStore.getById(key);
            // A car of an organization missing from the store gets a gray slice.
            colors.add(org == null ? Color.GRAY : org.getColor());
        }

        int clusterSize = cluster.getSize();
        int size;
        // Icon size tiers by car count: under 50 small, 50 to 99 normal, 100 to 999 big, 1000 and
        // more extra big. For example, 120 cars get cluster_big_size.
        if (clusterSize < 50) {
            size = (int) mMapFragment.getResources().getDimension(R.dimen.cluster_small_size);
        } else if (clusterSize < 100) {
            size = (int) mMapFragment.getResources().getDimension(R.dimen.cluster_normal_size);
        } else if (clusterSize < 1000) {
            size = (int) mMapFragment.getResources().getDimension(R.dimen.cluster_big_size);
        } else {
            size = (int) mMapFragment.getResources().getDimension(R.dimen.cluster_extra_big_size);
        }
        PieChartView view = new PieChartView(values, colors, size, mMapFragment.getActivity());
        view.layout(0, 0, size, size);
        // setIcon stores the pie bitmap in mClusterIcon, which the following lines copy and label;
        // the field is overwritten for every cluster.
        setIcon(Utils.getBitmapFromView(view));

        // write text:
        getTextPaint().setTextSize(mMapFragment.getResources().getDimensionPixelSize(R.dimen.cluster_textsize));
        Bitmap finalIcon = Bitmap.createBitmap(mClusterIcon.getWidth(), mClusterIcon.getHeight(), mClusterIcon.getConfig());
        Canvas iconCanvas = new Canvas(finalIcon);
        iconCanvas.drawBitmap(mClusterIcon, 0, 0, null);
        String text = "" + cluster.getSize();
        // ascent is negative, so this sum is minus the text height, and subtracting half of it
        // moves the baseline down to centre the digits on the anchor. For example, ascent -14 and
        // descent 4 give -10, which puts the baseline 5 pixels below centre.
        int textHeight = (int) (mTextPaint.descent() + mTextPaint.ascent());
        iconCanvas.drawText(text, mTextAnchorU * mClusterIcon.getWidth(), mTextAnchorV * mClusterIcon.getHeight() - textHeight / 2, mTextPaint);
        m.setIcon(new BitmapDrawable(mapView.getContext().getResources(), finalIcon));
        return m;
    }

    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {

        int zoomLevel = mapView.getZoomLevel();
        //if the zoom level has changed, recompute/render the cluster markers:
        if ((zoomLevel != mLastZoomLevel) && !mapView.isAnimating()) {
            if (zoomLevel <= mZoomLevelWithoutClustering) {
                mClusters = clusterer(mapView);
                renderer(mClusters, canvas, mapView);

            }
            // Updated even above the clustering level, so a later return to a clustered level
            // triggers a fresh pass.
            mLastZoomLevel = zoomLevel;
        }

        // draw cluster markers, or every marker above the clustering zoom level:
        if (zoomLevel <= mZoomLevelWithoutClustering) {
            for (StaticClusterMarkersWithLabel cluster : mClusters) {
                cluster.getMarker().draw(canvas, mapView, shadow);
            }
        } else {
            synchronized (mItems) {
                for (MarkerWrapper marker : mItems) {
                    marker.draw(canvas, mapView, shadow);
                }
            }
        }
    }

    public void renderer(ArrayList<StaticClusterMarkersWithLabel> clusters, Canvas canvas, MapView mapView) {

        for (StaticClusterMarkersWithLabel cluster : clusters) {
            if (cluster.getSize() == 1) {
                //monomarker:
                MarkerWithLabel marker = cluster.getItem(0);
                cluster.setMarker(marker);
                CarInfoWindow bubble = mMapFragment.getMapHelper().getInfoWindow();
                // If the info window last showed this marker, the bubble is opened on it again
                // after reclustering.
                if (bubble != null && bubble.getLastMarker() == marker) {
                    marker.showInfoWindow();
                }
            } else {
                //build a cluster marker for the cluster:
                MarkerWithLabel m = buildClusterMarker(cluster, mapView);
                cluster.setMarker(m);
            }
        }
    }

    private void convertRadiusFromPixel(MapView mapView) {

        Rect mScreenRect = mapView.getIntrinsicScreenRect(null);
        // Screen diagonal in pixels; divided into the bounding-box diagonal in meters, it gives
        // meters per pixel.
        double screenDiagonal = Math.sqrt((mScreenRect.right - mScreenRect.left)
                * (mScreenRect.right - mScreenRect.left)
                + (mScreenRect.top - mScreenRect.bottom) * (mScreenRect.top - mScreenRect.bottom));
        BoundingBoxE6 bb = mapView.getBoundingBox();
        double bbDiagonal = bb.getDiagonalLengthInMeters();
        //Радиус увеличивается в зависимости от размера экрана
        int alfa = Prefs.getScreenSize();
        // Pref value 1 becomes factor 2 and value 2 becomes 3; any other value is used as the
        // factor unchanged.
        if (alfa == 1) {
            alfa = 2;
        } else if (alfa == 2) {
            alfa = 3;
        }
        // Pixel radius times meters per pixel, scaled by alfa. For example, radius 50, a 20000 m
        // box diagonal and a 1000 px screen diagonal give 1000 m, or 2000 m when the screen-size
        // pref is 1.
        mConvertedRadius = mRadius * bbDiagonal * alfa / screenDiagonal;
    }

    public Paint getTextPaint() {
        return mTextPaint;
    }

    public void setRadius(int radius) {
        mRadius = radius;
    }

    public void setZoomLevelWithoutClustering(int zoomLevel) {
        mZoomLevelWithoutClustering = zoomLevel;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        int zoomLevel = mapView.getZoomLevel();
        // Above the clustering level, taps go to the individual markers and the first one that
        // consumes the event wins.
        if (zoomLevel > mZoomLevelWithoutClustering) {
            synchronized (mItems) {
                for (MarkerWrapper m : mItems) {
                    if (m.onSingleTapConfirmed(event, mapView))
                        return true;
                }
            }
            return false;
        }
        else {
            // At clustered levels the cluster markers get the tap, but false is returned whatever
            // they report, so the event stays unconsumed.
            super.onSingleTapConfirmed(event, mapView);
            return false;
        }
    }

}
