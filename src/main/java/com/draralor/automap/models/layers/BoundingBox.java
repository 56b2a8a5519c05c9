/*
 * Has no setters or constructor, so the four values are only read; callers must turn the strings
 * into numbers themselves.
 */
package com.draralor.automap.models.layers;

/**
 * Extent of a layer in degrees, as strings.
 */
public class BoundingBox {
    private String minx;
    private String miny;
    private String maxx;
    private String maxy;

    public String getMinx() {
        return minx;
    }

    public String getMiny() {
        return miny;
    }

    public String getMaxx() {
        return maxx;
    }

    public String getMaxy() {
        return maxy;
    }
}
