package com.draralor.automap.models;

/**
 * One value of a gauge at a moment (epoch milliseconds).
 */
public class GaugeHistory {
    private Long date;
    private Float value;

    public GaugeHistory(long date, float value) {
        this.date = date;
        this.value = value;
    }

    public Long getDate() {
        return date;
    }

    public Float getValue() {
        return value;
    }
}
