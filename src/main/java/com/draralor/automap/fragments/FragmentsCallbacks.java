package com.draralor.automap.fragments;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * What the fragments ask of the activity that hosts them (MainActivity).
 */
public interface FragmentsCallbacks {
    NavigationHelper getNavigationHelper();

    /**
     * Activity-wide bundle where fragments keep their state under makeTag() between instances.
     */
    Bundle getSavedStates();

    void followCar(Long carId);

    void showFoundCar(Long carId);

    /**
     * Ids of the selected tags; null means no tag filter.
     */
    ArrayList<Long> getCarsTagIds();

    void setCarsTagIds(ArrayList<Long> carsTagIds);

    void updateMap();

    void updateMapStatistics();

    MapFragment getMapFragment();
}
