/*
 * Configures an osmdroid MapView for the car map and holds the location overlay and car info
 * window that the fragment reaches through it. init must run first: it stores the fragment and
 * view, sets the tile source, adds the location overlay, sets the initial extent, installs scroll
 * and zoom listeners and creates the info window, and most other methods rely on those fields. The
 * initial extent comes from the profile's stored bounding box, else the organization's map extent,
 * else a fixed default. It is applied once the view has been laid out.
 */
package com.draralor.automap.osmdroid;

import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.User;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.Profile;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.MyDefaultResourceProxyImpl;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapHelper {

    private MapView mMapView;
    private MyLocationNewOverlay mLocationOverlay;
    private MapFragment mMapFragment;

    private final static BoundingBoxE6 sDefaultBoundingBoxE6 = new BoundingBoxE6(56.06436968372653, 38.43292236328125, 55.30101079449589, 37.06512451171875); //Москва
    private CarInfoWindow mInfoWindow;
    private static final String LOG_TAG = "MapHelper";

    public void init(MapFragment mapFragment, MapView mapView) {

        mMapFragment = mapFragment;
        mMapView = mapView;
        setTileSettings();
        setLocationSettings();
        setMapSettings();
        setMapListener();
        setCarInfoWindow();

    }

    public void setMapListener() {

        mMapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                // Each scroll calls the cars renderer's centerMapInFollowMode; both callbacks
                // return false.
                mMapFragment.getCarsRenderer().centerMapInFollowMode();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                if (!mMapFragment.isFollowCarMode()) {
                    CustomDBSCAN markers = mMapFragment.getCarsRenderer().getClusterMarkers();
                    // Removing and re-adding moves the cluster overlay to the end of the overlay
                    // list so it draws above the others; nothing is added if it was not in the
                    // list.
                    if (mMapView.getOverlays().remove(markers)) {
                        mMapView.getOverlays().add(markers);
                    }
                }
                return false;
            }
        });
    }

    public void setMapSettings() {

        mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mMapView.setMultiTouchControls(true);
        mMapView.setMinZoomLevel(3);

        BoundingBoxE6 userBoundingBoxE6 = null;
        ProfileInfo info = ProfilePrefs.getCurrentProfile();
        // Extent priority: the stored profile bounding box, then the organization map extent, then
        // the default box.
        if (!info.getBoundingBox().isEmpty()) {
            userBoundingBoxE6 = stringToBoundingBox(info.getBoundingBox());
        } else {
            Profile profile = User.getInstance().getProfile();
            if (profile == null) {
                Crashlytics.logException(new Exception("profile is null. "));
                Log.e(LOG_TAG, "setMapSettings: null profile");
                // With no profile the method returns before adding the layout listener, so the map
                // keeps its current zoom and centre.
                return;
            }
            Organization organization;
            // The organization from the profile's right takes precedence over the profile's own
            // organization.
            if (profile.getRight() != null && profile.getRight().getOrganization() != null) {
                organization = profile.getRight().getOrganization();
            } else {
                organization = profile.getOrganization();
            }
            if (organization.getMapExtent() != null && !organization.getMapExtent().isEmpty()) {
                userBoundingBoxE6 = stringToBoundingBox(organization.getMapExtent());
            }
        }
        final BoundingBoxE6 boundingBoxE6 = userBoundingBoxE6 != null ? userBoundingBoxE6 : sDefaultBoundingBoxE6;

        // Width and height are zero until layout, and getBoundsZoom needs them, so fitting waits
        // for a global layout pass.
        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                int zoom = getBoundsZoom(mMapView, boundingBoxE6, false);
                GeoPoint center = boundingBoxE6.getCenter();
                mMapView.getController().setZoom(zoom);
                mMapView.getController().setCenter(center);
                // removeOnGlobalLayoutListener exists from API 16, and older versions need the
                // deprecated name. Removing the listener makes the fit run only once rather than
                // after every layout.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Steps up from the minimum zoom and projects both corners to pixels at each level. With
     * inside false it returns the highest zoom at which the bounds fit the view: with a 1000x1000
     * view and bounds of 800x600 px at zoom 9 and 1600x1200 at 10, the loop stops at 10 and
     * returns 9. With inside true it returns the first zoom at which the bounds reach the view
     * size in both dimensions. The minimum zoom itself is never tested, so bounds too big at
     * minimum+1 give the minimum.
     */
    public static int getBoundsZoom(MapView mMapView, BoundingBoxE6 bounds, boolean inside) {

        int zoom = mMapView.getMinZoomLevel();
        int maxZoom = mMapView.getMaxZoomLevel();

        GeoPoint se = new GeoPoint(bounds.getLatSouthE6(), bounds.getLonEastE6());
        GeoPoint nw = new GeoPoint(bounds.getLatNorthE6(), bounds.getLonWestE6());
        Point size = new Point(mMapView.getWidth(), mMapView.getHeight());
        boolean zoomNotFound;

        Point p1 = new Point();
        Point p2 = new Point();

        Point boundsSize = new Point();
        do {
            zoom++;

            Point max = project(se, zoom, p1);
            Point min = project(nw, zoom, p2);

            boundsSize.set(max.x - min.x, max.y - min.y);

            if (!inside) {
                zoomNotFound = boundsSize.x <= size.x && boundsSize.y <= size.y;
            } else {
                zoomNotFound = boundsSize.x < size.x || boundsSize.y < size.y;
            }
        } while (zoomNotFound && zoom <= maxZoom);

        if (!inside) {
            zoom--;
        }
        return zoom;
    }

    public static Point project(IGeoPoint geoPoint, int zoom, Point reuse) {

        // E6 values are millionths of a degree; TileSystem maps the degrees to world pixel
        // coordinates at that zoom and writes them into reuse.
        return TileSystem.LatLongToPixelXY(geoPoint.getLatitudeE6() * 1E-6, geoPoint.getLongitudeE6() * 1E-6, zoom, reuse);
    }

    public void setLocationSettings() {

        mLocationOverlay = new MyLocation(new GpsMyLocationProvider(mMapView.getContext()), mMapView, new MyDefaultResourceProxyImpl(mMapView.getContext()));
        mMapView.getOverlays().add(mLocationOverlay);
    }

    public void redrawMyLocation() {

        // Same remove-and-re-add step as the zoom listener: it brings the location overlay to the
        // top of the drawing order.
        if (mMapView.getOverlays().remove(mLocationOverlay)) {
            mMapView.getOverlays().add(mLocationOverlay);
        }
    }

    public MyLocationNewOverlay getLocationOverlay() {
        return mLocationOverlay;
    }

    public void setTileSettings() {

        // Tiles are 512 pixels, zoom 1 to 20, PNG, served from the single base address given.
        final ITileSource tileSource = new XYTileSource("Geo4Me2x", 1, 20, 512, ".png",
                new String[]{"http://basemap.tiles.example/worldmap2x/"});
        mMapView.setTileSource(tileSource);
        // Allows tiles to be downloaded over the network, not only read from the cache.
        mMapView.getTileProvider().setUseDataConnection(true);
    }

    public void setCarInfoWindow() {

        // Opening the car bubble cancels the layer controller, just as tapping a cluster does.
        mInfoWindow = new CarInfoWindow(R.layout.bubble_car_info, mMapView, new InfoWindowListener() {
            @Override
            public void onOpen() {
                mMapFragment.getLayerController().cancel();
            }
        });
    }

    public void clearTileCache() {
        if (mMapView != null && mMapView.getTileProvider() != null) {
            mMapView.getTileProvider().clearTileCache();
        }
    }

    public void closeInfoWindow() {
        if (mInfoWindow != null && mInfoWindow.isOpen()) {
            mInfoWindow.close();
        }
    }

    public void disableMyLocation() {
        mLocationOverlay.disableMyLocation();
    }

    public void enableMyLocation() {
        mLocationOverlay.enableMyLocation();
    }

    public void addOverlay(Overlay overlay) {

        mMapView.getOverlays().add(overlay);
        // postInvalidate schedules a redraw and may be called off the UI thread.
        mMapView.postInvalidate();
    }

    public void removeOverlay(Overlay overlay) {

        mMapView.getOverlays().remove(overlay);
        mMapView.postInvalidate();
    }

    public MapView getMapView() {
        return mMapView;
    }

    public CarInfoWindow getInfoWindow() {
        return mInfoWindow;
    }

    /**
     * Expects four comma-separated numbers in the order north, south, east, west; BoundingBoxE6
     * takes north, east, south, west, hence the 0, 2, 1, 3 order. For example, "56,55,38,37" gives
     * north 56, east 38, south 55 and west 37. Fewer than four parts throw
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    private BoundingBoxE6 stringToBoundingBox(String string) {
        String[] bboxString = string.split(",");
        return new BoundingBoxE6(Double.parseDouble(bboxString[0]),
                Double.parseDouble(bboxString[2]), Double.parseDouble(bboxString[1]), Double.parseDouble(bboxString[3]));
    }
}
