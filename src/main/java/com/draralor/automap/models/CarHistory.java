package com.draralor.automap.models;

/**
 * One point of a car's track: time "data" (epoch milliseconds), position, speed (km/h) and
 * odometer (metres).
 */
public class CarHistory {
    private Long data;
    private Double lat;
    private Double lng;
    private Double speed;
    private Double odometr;

    public Long getData() {
        return data;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public Double getSpeed() {
        return speed;
    }

    public Double getOdometr() {
        return odometr;
    }
}
