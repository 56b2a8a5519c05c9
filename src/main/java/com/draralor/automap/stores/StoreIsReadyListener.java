package com.draralor.automap.stores;

/**
 * Told when a store becomes ready.
 */
public interface StoreIsReadyListener {
    void onReady();
}
