/*
 * Shows the selected map layers as one WMS tile overlay and answers taps on it with a bubble
 * describing the objects under the tap. drawLayers reads the selected layers from the
 * GROUPS_LAYERS store. When the redraw flag is set, it joins their type names and styles into one
 * GetMap URL, builds a tile provider and source for that URL, and wraps them in a MyTilesOverlay.
 * A confirmed tap on that overlay starts a background request for the layer objects at the tap
 * point, and the answer opens the overlay's bubble. The cancel flag and the stored task let
 * cancel() suppress the next tap or stop a pending answer.
 */
package com.draralor.automap.osmdroid.Layers;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.draralor.automap.R;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.layers.Layer;
import com.draralor.automap.models.layers.LayerObjectsRequest;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.osmdroid.InfoWindowListener;
import com.draralor.automap.osmdroid.TilesOverlayListener;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.GroupsLayers;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.views.MapView;

import retrofit.client.Response;

public class LayerController {
    private static final String LOG_TAG = LayerController.class.getSimpleName();
    private MapFragment mMapFragment;
    private List<Layer> mCurrentLayers;
    private MapView mMapView;
    private WMSMapTileProviderBasic mTileProvider;
    /**
     * Kept so cancel() can reach the request started by the most recent tap.
     */
    private AsyncTask<Void, JSONObject, JSONObject> mOpenLayerInfoWindowTask;
    /**
     * Name of the tile source; the cache folder that clearWMSCacheHard deletes is named after it.
     */
    private static String sSourceName = "WmsLayers";
    private MyTilesOverlay mTilesOverlayWms;
    /**
     * Set by cancel() and reset after the next tap, so one cancel swallows exactly one tap.
     */
    private boolean mCanceled = false;
    /**
     * Must be set through setNeedToRedraw(true) after the selection changes; otherwise drawLayers
     * keeps the existing overlay.
     */
    private boolean mNeedToRedraw = false;
    private WMSTileSource mTileSource;

    public LayerController(MapFragment mapFragment) {
        mMapFragment = mapFragment;
        mMapView = mapFragment.getMapHelper().getMapView();
        // Runs in the background, so the store's selection is cleared some time after
        // construction.
        setLayersUnselected();
    }

    /**
     * Deletes cached WMS tiles first, so tiles fetched for an earlier layer set or token are not
     * reused. It then removes the overlay and detaches its provider.
     */
    public void clearLayers() {
        clearWMSCacheHard();

        if (mTilesOverlayWms != null) {
            mMapView.getOverlays().remove(mTilesOverlayWms);
            mMapView.postInvalidate();
        }

        detach();
    }

    public void drawLayers() {
        GroupsLayers storeGroupsLayers = (GroupsLayers) StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS);
        mCurrentLayers = storeGroupsLayers.getSelectedLayers();

        // An empty selection removes the overlay on every call, even when the redraw flag is not
        // set.
        if (mCurrentLayers.isEmpty() || isNeedToRedraw()) {
            clearLayers();
        }

        if (isNeedToRedraw()) {
            clearLayers();
            // With no layers selected the old overlay stays removed and no URL is built, but the
            // flag is still reset.
            if (!mCurrentLayers.isEmpty()) {
                String urlServer = createTilesUrlServer(mCurrentLayers);
                addTiledMaplayer(urlServer);
            }
            setNeedToRedraw(false);
        }
    }

    private void addTiledMaplayer(String url) {
        mTileProvider = createTileProvider(url);
        createMyTilesOverlay(mTileProvider);
        // Inserted at index 0 because osmdroid draws overlays in list order, so the tiles stay
        // beneath markers and other overlays.
        mMapView.getOverlays().add(0, mTilesOverlayWms);
        mMapView.postInvalidate();
   }


    private void createMyTilesOverlay(WMSMapTileProviderBasic tileProvider) {
        mTilesOverlayWms = new MyTilesOverlay(tileProvider, mMapView.getContext(), mMapView, new InfoWindowListener() {
            @Override
            public void onOpen() {
                // Closes the map helper's own bubble when the layer bubble opens, so the two never
                // show together.
                mMapFragment.getMapHelper().closeInfoWindow();
            }
        });

        mTilesOverlayWms.setLoadingBackgroundColor(Color.TRANSPARENT);
        mTilesOverlayWms.setOnTapListener(new TilesOverlayListener() {
            @Override
            public void onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {
                // Every selected layer's id goes into the request, so the server searches all
                // visible layers at the tap point.
                if (!mCanceled) {
                    List<Long> layersIds = new ArrayList<>();
                    for (Layer layer : mCurrentLayers) {
                        layersIds.add(layer.getId());
                    }

                    final LayerObjectsRequest objectsRequest = new LayerObjectsRequest(layersIds, mapView, e);
                    mOpenLayerInfoWindowTask = new AsyncTask<Void, JSONObject, JSONObject>() {
                        @Override
                        protected void onPreExecute() {
                            // The previous layer bubble is hidden before the new answer arrives.
                            mMapFragment.showProgressDialog();
                            mTilesOverlayWms.hideInfoWindow();
                        }

                        @Override
                        protected JSONObject doInBackground(Void... voids) {
                            JSONObject data = null;
                            try {
                                // Sends the current token. Any failure in the request, the stream
                                // or the JSON parsing leaves data null, which is reported below as
                                // "not found".
                                Response response = Api.getService().getLayerObjects(objectsRequest, TokenManager.getToken().getValue());

                                String stringLayersInfo = Utils.convertStreamToString(response.getBody().in());
                                JSONObject jsonObj = new JSONObject(stringLayersInfo);
                                // Only the "data" object is kept; a missing key throws and is
                                // treated the same as no answer.
                                data = jsonObj.getJSONObject("data");
                            } catch (Exception e1) {
                                e1.getLocalizedMessage();
                            }
                            return data;
                        }

                        @Override
                        protected void onPostExecute(JSONObject data) {
                            mMapFragment.dismissProgressDialog();
                            // A null or empty data object shows a short toast instead of the
                            // bubble.
                            if (data != null && data.length() != 0) {
                                // In follow-car mode the map is not moved to the tapped point,
                                // since moving it would fight the car tracking.
                                boolean animateToLocation = !mMapFragment.isFollowCarMode();
                                mTilesOverlayWms.showInfoWindow(e, data, animateToLocation);
                            } else {
                                Toast.makeText(mapView.getContext(), R.string.layers_objects_not_found, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();
                }

                // Reached on every tap, whether it was skipped or not.
                mCanceled = false;
            }
        });
    }

    private WMSMapTileProviderBasic createTileProvider(String url) {
        mTileProvider = new WMSMapTileProviderBasic(mMapView.getContext());
        mTileProvider.setTileLoadListener(new TileLoaderListener() {
            @Override
            public void onTileLoad() {
                // Redraws the map each time a tile arrives from the downloader, so new tiles
                // appear without a user gesture.
                mMapView.postInvalidate();
            }
        });

        // The 512 and ".png" match the width, height and format written into the URL.
        mTileSource = new WMSTileSource(sSourceName, 1, 20, 512, ".png", url);
        mTileProvider.setTileSource(mTileSource);
        return mTileProvider;
    }

    /**
     * Builds the base GetMap URL. Type names and styles are joined in the same layer order, so the
     * Nth style belongs to the Nth layer. For example, layers a and b with styles s1 and s2 give
     * "layers=a,b&styles=s1,s2". The URL ends with an empty bbox parameter whose value is not set
     * here.
     */
    private String createTilesUrlServer(List<Layer> layers) {
        StringBuilder urlSB = new StringBuilder();
        urlSB.append(ProfilePrefs.getCurrentProfile().getServer())
                .append("/geoportal/service/wms?service=WMS&request=GetMap&version=1.1.1&layers=");

        boolean firstElem = true;
        for (Layer layer : layers) {
            if (!firstElem)
                urlSB.append(",");
            urlSB.append(layer.getInfo().getTypeName());
            firstElem = false;
        }

        firstElem = true;
        urlSB.append("&styles=");
        for (Layer layer : layers) {
            if (!firstElem)
                urlSB.append(",");
            urlSB.append(layer.getInfo().getStyle());
            firstElem = false;
        }

        urlSB.append("&format=image/png")
                .append("&transparent=true")
                .append("&height=512")
                .append("&width=512")
                .append("&srs=EPSG:900913")
                .append("&token=")
                .append(TokenManager.getToken().getValue())
                .append("&bbox=");
        return urlSB.toString();
    }

    public void clearWMSCacheHard() {
        // The folder is named after the tile source under osmdroid's tile base path.
        final File WMSDir = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE.getPath().concat("/").concat(sSourceName));
        if (WMSDir.exists()) {
            Utils.deleteDirectory(WMSDir);
        }
    }

    public void cancel() {
        mCanceled = true;
        if (mOpenLayerInfoWindowTask != null) {
            // cancel(false) lets a running request finish, but AsyncTask then skips onPostExecute,
            // so neither the bubble nor the toast appears.
            mOpenLayerInfoWindowTask.cancel(false);
            if (mTilesOverlayWms != null) {
                mTilesOverlayWms.hideInfoWindow();
            }
        }
    }

    public void detach() {
        if (mTileProvider != null) {
            // The listener is cleared before detaching, so the old provider no longer posts
            // redraws to the map.
            mTileProvider.setTileLoadListener(null);
            mTileProvider.detach();
        }
    }

    public boolean isNeedToRedraw() {
        return mNeedToRedraw;
    }

    public void setNeedToRedraw(boolean mNeedToRedraw) {
        this.mNeedToRedraw = mNeedToRedraw;
    }

    private void setLayersUnselected() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                GroupsLayers storeGroupsLayers = (GroupsLayers) StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS);
                storeGroupsLayers.setAllLayersUnselected();
                return null;
            }
        }.execute();
    }
}
