package com.draralor.automap.osmdroid.Layers;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Downloads WMS tiles like MapTileDownloader and tells the listener after each loaded tile, since
 * nothing else invalidates the map for an extra tiles overlay. Unlike MapTileDownloader, which
 * hands on no drawable and leaves the saved file for the next request, the downloaded tile goes
 * into the provider's memory cache, so the redraw the listener asks for shows it.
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

    /**
     * Loads as MapTileDownloader's loader does, but completes as the base loader does: with the
     * drawable.
     */
    private class WMSTileLoader extends MapTileModuleProviderBase.TileLoader {
        private final MapTileDownloader.TileLoader mDownload = new MapTileDownloader.TileLoader() { };

        @Override
        protected Drawable loadTile(MapTileRequestState state) throws CantContinueException {
            return mDownload.loadTile(state);
        }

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
