package com.draralor.automap.stores;

/**
 * Told when every store that StoreManager.preloadStores started is ready.
 */
public interface AllStoresIsReadyListener {
    void onReady();
}
