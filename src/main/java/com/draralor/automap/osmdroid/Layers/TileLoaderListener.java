package com.draralor.automap.osmdroid.Layers;

/**
 * Called after each tile the WMS downloader has loaded.
 */
public interface TileLoaderListener {

    void onTileLoad();
}
