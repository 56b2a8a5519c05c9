package com.draralor.automap.osmdroid.Layers;

import java.util.Locale;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * WMS GetMap source: the base URL ends with "&bbox=", and each tile appends its extent in
 * EPSG:900913 metres as "minx,miny,maxx,maxy".
 */
public class WMSTileSource extends OnlineTileSourceBase {

    /**
     * Half the length of the equator in spherical mercator metres.
     */
    private static final double ORIGIN_SHIFT = 20037508.342789244;

    public WMSTileSource(String name, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels,
                         String imageFilenameEnding, String baseUrl) {
        super(name, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, new String[]{baseUrl});
    }

    /**
     * A zoom level has 2^zoom tiles per side whatever their pixel size; x grows east from -180°,
     * y grows south from the top edge.
     */
    @Override
    public String getTileURLString(MapTile tile) {
        double tileMetres = 2 * ORIGIN_SHIFT / (1 << tile.getZoomLevel());
        double minX = -ORIGIN_SHIFT + tile.getX() * tileMetres;
        double maxY = ORIGIN_SHIFT - tile.getY() * tileMetres;
        return getBaseUrl() + String.format(Locale.US, "%f,%f,%f,%f",
                minX, maxY - tileMetres, minX + tileMetres, maxY);
    }
}
