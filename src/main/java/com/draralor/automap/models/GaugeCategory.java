package com.draralor.automap.models;

/**
 * Category of a gauge; the short name "analog" marks numeric gauges.
 */
public class GaugeCategory extends Model {
    private String shortName;

    public String getShortName() {
        return shortName;
    }
}
