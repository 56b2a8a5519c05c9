package com.draralor.automap.osmdroid;

import com.draralor.automap.osmdroid.Layers.MarkerWrapper;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * A cluster of car markers grown around its root marker, which is its first item and gives its
 * position, plus the marker drawn for the whole cluster.
 */
public class StaticClusterMarkersWithLabel {

    private ArrayList<MarkerWithLabel> mItems = new ArrayList<>();
    private GeoPoint mPosition;
    private MarkerWrapper mMarker;

    public StaticClusterMarkersWithLabel(MarkerWithLabel root) {
        mPosition = root.getPosition();
        mItems.add(root);
    }

    public void add(MarkerWithLabel marker) {
        mItems.add(marker);
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public int getSize() {
        return mItems.size();
    }

    public MarkerWithLabel getItem(int index) {
        return mItems.get(index);
    }

    public void setMarker(MarkerWrapper marker) {
        mMarker = marker;
    }

    public MarkerWrapper getMarker() {
        return mMarker;
    }
}
