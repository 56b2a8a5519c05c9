/*
 * Tile provider chain for the WMS layers. It keeps three modules, and MapTileProviderArray asks
 * them in list order: the filesystem cache, then file archives, then the WMS downloader. The
 * downloader gets a TileWriter, so tiles it fetches can be saved to the filesystem cache for later
 * lookups. The single-context constructor starts from osmdroid's default tile source.
 * LayerController then replaces it through setTileSource.
 */
package com.draralor.automap.osmdroid.Layers;

import android.content.Context;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class WMSMapTileProviderBasic extends MapTileProviderArray implements
        IMapTileProviderCallback {
    private final MapTileFilesystemProvider mFileSystemProvider;
    private final MapTileFileArchiveProvider mArchiveProvider ;
    private final WMSMapTileDownloader mDownloaderProvider;

    public WMSMapTileProviderBasic(final Context pContext) {
        this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
    }

    public WMSMapTileProviderBasic(final Context pContext, final ITileSource pTileSource) {
        this(new SimpleRegisterReceiver(pContext), new NetworkAvailabliltyCheck(pContext),
                pTileSource);
    }

    public WMSMapTileProviderBasic(final IRegisterReceiver pRegisterReceiver,
                                   final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource) {
        super(pTileSource, pRegisterReceiver);

        final TileWriter tileWriter = new TileWriter();

        mFileSystemProvider = new MapTileFilesystemProvider(pRegisterReceiver, pTileSource);
        // The cache is first in the list, so a tile already on disk is served without a network
        // request.
        mTileProviderList.add(mFileSystemProvider);

        mArchiveProvider = new MapTileFileArchiveProvider(pRegisterReceiver, pTileSource);
        mTileProviderList.add(mArchiveProvider);

        // Last in the chain; it receives the network availability check.
        mDownloaderProvider = new WMSMapTileDownloader(pTileSource, tileWriter, aNetworkAvailablityCheck);
        mTileProviderList.add(mDownloaderProvider);
    }

    public void setTileLoadListener(TileLoaderListener tileLoaderListener) {
        // Only the downloader gets the listener, so tiles served from the cache or an archive do
        // not trigger it.
        mDownloaderProvider.setTileLoadListener(tileLoaderListener);
    }
}
