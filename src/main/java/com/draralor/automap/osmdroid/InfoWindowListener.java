package com.draralor.automap.osmdroid;

/**
 * Told when an info window opens, so the owner can close or cancel whatever else shows on the map.
 */
public interface InfoWindowListener {

    void onOpen();
}
