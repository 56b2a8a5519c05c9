package com.draralor.automap.osmdroid.Layers;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Downloads WMS tiles like MapTileDownloader and tells the listener after each loaded tile, since
 * nothing else invalidates the map for an extra tiles overlay.
 */
public class WMSMapTileDownloader extends MapTileDownloader {

    private volatile TileLoaderListener mTileLoaderListener;

    public WMSMapTileDownloader(ITileSource tileSource, IFilesystemCache filesystemCache,
                                INetworkAvailablityCheck networkAvailablityCheck) {
        super(tileSource, filesystemCache, networkAvailablityCheck);
    }

    public void setTileLoadListener(TileLoaderListener tileLoaderListener) {
        mTileLoaderListener = tileLoaderListener;
    }

    @Override
    protected Runnable getTileLoader() {
        return new WMSTileLoader();
    }

    private class WMSTileLoader extends MapTileDownloader.TileLoader {

        @Override
        protected void tileLoaded(MapTileRequestState state, Drawable drawable) {
            super.tileLoaded(state, drawable);
            TileLoaderListener listener = mTileLoaderListener;
            if (listener != null) {
                listener.onTileLoad();
            }
        }
    }
}
