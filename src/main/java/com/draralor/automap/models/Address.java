package com.draralor.automap.models;

/**
 * Result of the reverse geocoding of a car position.
 */
public class Address {
    private String label;

    public String getLabel() {
        return label;
    }
}
