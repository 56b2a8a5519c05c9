package com.draralor.automap.cars;

/**
 * Callbacks of CarsTask to whoever renders the cars.
 */
public interface ICarTask {
    /**
     * Counts in the order active, inactive, total.
     */
    void updateCarCounts(Integer... args);

    /**
     * Runs on the UI thread once all markers are built.
     */
    void onPost();

    /**
     * Runs on the background thread before any marker is created.
     */
    void setClusters();
}
