/*
 * Shows the organisation's cars on an osmdroid map inside a host activity that supplies
 * FragmentsCallbacks. It keeps a live WebSocket feed and car timers running only while the map is
 * visible. After views are injected, main() builds the shared helpers: the map helper, the
 * WebSocket controller, the layer controller, the car renderer and the statistics. The lifecycle
 * methods then rely on these helpers: onStart refreshes data and connects, onResume turns on the
 * location overlay, onPause and onStop tear that work down, and onDestroy releases map resources.
 * A REST refresh runs after an absence of a minute or more, or always in follow-car mode.
 */
package com.draralor.automap.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.activities.BaseActivity;
import com.draralor.automap.cars.CarsRenderer;
import com.draralor.automap.cars.CarsStatistics;
import com.draralor.automap.cars.CarsTimers;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.MyUncaughtExceptionHandler;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.CarHistory;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.NetworkUtil;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.osmdroid.Layers.LayerController;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.osmdroid.MapHelper;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.CarsActiveChecker;
import com.draralor.automap.utils.Utils;
import com.draralor.automap.utils.service.Configurations;
import com.draralor.automap.webSocket.WSController;
import com.draralor.automap.webSocket.WebSocket;

import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketException;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.LocationUtils;
import org.osmdroid.views.MapView;

import retrofit.RetrofitError;

@EFragment(R.layout.fragment_map)
public class MapFragment extends BaseFragment {

    /**
     * Request code passed with the fine-location permission request, so the permission result can
     * be matched to this fragment's ask.
     */
    public static final int GPS_PERMISSION = 80;
    private static final String LOG_TAG = "MapFragment";
    @ViewById
    public MapView mapView;
    @ViewById
    public ImageButton btnLocation;
    @StringRes
    String cant_find_your_location;

    private TextView mTextViewTotal;
    private TextView mTextViewInactive;
    private TextView mTextViewActive;
    private View mToolbarContent;

    /**
     * Counts consecutive WebSocket reconnect attempts; onOpen resets it to 0 and onClose stops
     * retrying once it reaches 4.
     */
    private int mNumberOfReconnect = 0;
    /**
     * Gate for drawLayers; setLayersEnabled only ever sets it to true, so until that call layer
     * drawing is skipped entirely.
     */
    private boolean layersEnabled = false;
    private boolean mFirstOpenMap = true;
    private CarsRenderer mCarsRenderer = new CarsRenderer();
    private LayerController mLayerController;
    private CarsStatistics mCarsStatistics;
    private WSController mWSController;
    private MapHelper mMapHelper;
    private CarsTimers mCarsTimers;
    private FragmentsCallbacks mCallbacks;
    private ProfileInfo mProfileInfo;
    /**
     * Set when the user is sent to system location settings, so that onResume re-runs btnLocation
     * once on return instead of waiting for another tap.
     */
    private boolean enablingLocationInSettings = false;
    /**
     * Wall-clock time of the last onStop, or of the last follow-mode history fetch; refreshData
     * measures the absence from it and the history request starts at it.
     */
    private long onStopTime;
    private ActionBar mActionBar;

    public static MapFragment newInstance() {
        return new MapFragment_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs once the views are injected, so mapView is non-null here; defaultSettings must come
     * first because drawing and every later lifecycle callback use the helpers it creates.
     */
    @AfterViews
    public void main() {
        CarsActiveChecker.check();
        defaultSettings();
        if (!mCallbacks.getNavigationHelper().isRotationInFollowMode()) {
            drawCars();
        }
    }

    /**
     * Both attach overloads bind the host as FragmentsCallbacks and fail fast with a descriptive
     * ClassCastException when the host does not implement it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (FragmentsCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentsCallbacks");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallbacks = (FragmentsCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentsCallbacks");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapHelper.enableMyLocation();
        // The flag is true only when the user left for location settings from the GPS-disabled
        // dialog; btnLocation then either centres on the user or clears the flag if GPS is still
        // off.
        if (enablingLocationInSettings) {
            btnLocation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshData();
        // The socket and timers are started only when the map is the visible screen; refreshData
        // above runs regardless.
        if (mCallbacks.getNavigationHelper().isMapVisible()) {
            // Connect only when no socket is up, so returning to the map does not open a second
            // connection.
            if (!WebSocket.isWSConnected()) {
                startWsConnection();
            }
            startCarTimer();
            showTitle();
        }
    }

    /**
     * Cancels pending layer work and turns off location updates; onResume turns location back on.
     */
    @Override
    public void onPause() {
        super.onPause();
        getLayerController().cancel();
        mMapHelper.disableMyLocation();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopCarTimer();
        WebSocket.disconnect();
        // Recorded so that refreshData on the next onStart can measure how long the fragment was
        // stopped.
        onStopTime = System.currentTimeMillis();
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(false);
        }
        mMapHelper.clearTileCache();
        // Persists the visible area into the current profile so the map can reopen where the user
        // left it.
        saveCurrentMapBBox();
    }

    /**
     * Rendering is stopped before the layer controller and tile provider are detached.
     */
    @Override
    public void onDestroy() {
        mCarsRenderer.stopRendering();
        mLayerController.detach();
        // The injected mapView is already null here (cleared in onDestroyView); the helper keeps it.
        mMapHelper.getMapView().getTileProvider().detach();
        mLayerController.clearWMSCacheHard();
        super.onDestroy();
        MarkerWrapper.cleanDefaults();
    }

    /**
     * Creates the helpers in dependency order: the map helper needs mapView, and the WebSocket and
     * layer controllers plus the renderer take this fragment to reach them.
     */
    private void defaultSettings() {
        // Re-centres on the followed car whenever the map view is laid out again, for example
        // after a toolbar swap changes its size, so follow mode keeps the car in the middle.
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mCarsRenderer.isFollowCarMode()) {
                    Car car = mCarsRenderer.getFollowCar();
                    GeoPoint carCoord = new GeoPoint(car.getLat(), car.getLon());
                    mapView.getController().setCenter(carCoord);
                }
            }
        });
        mMapHelper = new MapHelper();
        mMapHelper.init(this, mapView);
        mWSController = new WSController(this);
        mLayerController = new LayerController(this);
        mLayerController.clearWMSCacheHard();
        mCarsRenderer.init(this);
        mCarsStatistics = new CarsStatistics(this);
        // This replaces the default handler for every thread in the process that has no handler of
        // its own, not just for this fragment.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
        mToolbarContent = getActivity().findViewById(R.id.toolbarContent);
        mProfileInfo = ProfilePrefs.getCurrentProfile();
        // Starting the clock now makes the first onStart look like a zero-length absence, so
        // refreshData skips the fetch then unless follow mode is on.
        onStopTime = System.currentTimeMillis();
    }

    /**
     * Swaps the main toolbar for the follow-mode toolbar, wires its cancel button to
     * disableFollowCarMode, and makes it the support action bar.
     */
    private void showActionBarFollowCarView() {
        BaseActivity activity = (BaseActivity) getActivity();
        Toolbar mainToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_follow_mode);
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.GONE);
        }
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.toolbarContent).setVisibility(View.VISIBLE);
            final ImageButton mBtnCancelFollow = (ImageButton) toolbar.findViewById(R.id.btnCancelFollow);
            mBtnCancelFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disableFollowCarMode();
                }
            });
        }
        // After this call getSupportActionBar returns the follow toolbar's bar, which the lines
        // below adjust.
        activity.setSupportActionBar(toolbar);
        // The up button stays available only when the previous screen was the layers-objects
        // fragment, so the user can return there.
        if (!mCallbacks.getNavigationHelper().getLastFragmentTag().equals(LayersObjectsFragment_.makeTag(LayersObjectsFragment_.class))) {
            // hide back button (Home as up)
            ActionBar followBar = activity.getSupportActionBar();
            if (followBar != null) {
                followBar.setDisplayHomeAsUpEnabled(false);
                followBar.setDisplayShowHomeEnabled(false);
                followBar.setHomeButtonEnabled(false);
            }
        }
    }

    /**
     * Reverses the follow-mode toolbar swap only if the follow toolbar is currently shown, then
     * makes the counter content visible in every case.
     */
    private void showActionBarCounterView() {
        Toolbar mainToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Toolbar followToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_follow_mode);
        if (followToolbar.getVisibility() == View.VISIBLE) {
            mainToolbar.setVisibility(View.VISIBLE);
            followToolbar.setVisibility(View.GONE);
            boolean titleVisible = followToolbar.findViewById(R.id.actionBarTitleContainer).getVisibility() == View.VISIBLE;
            // on tablets, move the title from the follow bar to the main toolbar and show the back icon
            if (!Utils.inHandsetMode() && titleVisible) {
                CharSequence followTitle = ((TextView) followToolbar.findViewById(R.id.actionBarTitle)).getText();
                ((TextView) followToolbar.findViewById(R.id.actionBarTitle)).setText("");
                ((TextView) mainToolbar.findViewById(R.id.actionBarTitle)).setText(followTitle);
                mainToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            }
        }
        // mToolbarContent was looked up once in defaultSettings and holds the statistics container
        // that setNumberOfCars fills.
        mToolbarContent.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the default title with the custom toolbar view and picks the follow-mode or counter
     * layout from the renderer's current mode.
     */
    @Override
    public void showTitle() {
        if (getActivity() == null) {
            Log.e(LOG_TAG, "showTitle activity is null");
            return;
        }
        mActionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            boolean inFollowMode = mCarsRenderer.isFollowCarMode();
            // On handsets the home and up controls are hidden while following a car; on tablets
            // they are left as they are.
            if (Utils.inHandsetMode()) {
                mActionBar.setDisplayShowHomeEnabled(!inFollowMode);
                mActionBar.setDisplayHomeAsUpEnabled(!inFollowMode);
                mActionBar.setHomeButtonEnabled(!inFollowMode);
            }
            if (inFollowMode) {
                showActionBarFollowCarView();
            } else {
                showActionBarCounterView();
            }
        } else {
            Log.e(LOG_TAG, "showTitle: mActionBar is null!");
        }
    }

    /**
     * Opens the shared WebSocket; incoming text goes to WSController, and the handler callbacks
     * manage subscriptions, timers and reconnects.
     */
    private void startWsConnection() {
        String wsUri = Configurations.getInstance().getWsUri();
        try {
            WebSocket.createConnection(wsUri, new WebSocketConnectionHandler() {
                @Override
                public void onTextMessage(String payload) {
                    mWSController.executeGetMessage(payload);
                }

                // On each successful open, every car id in the CARS store is subscribed again and
                // the timers are started; startCarTimer does nothing if they are already running.
                @Override
                public void onOpen() {
                    mNumberOfReconnect = 0;
                    Set<Long> ids = ((Cars) StoreManager.getInstance().getStore(Stores.CARS)).getGlonassIds();
                    mWSController.subscribeCarsToWs(ids);
                    startCarTimer();
                }

                // Close events arrive off the UI thread, so the handling is posted to the
                // activity; if the fragment is detached, nothing is done.
                @Override
                public void onClose(int code, String reason) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mWSController.cancelExecutingGetMessage();
                                stopCarTimer();
                                // Retries at most four times in a row: after closes that raise the
                                // counter to 1, 2, 3 and 4, a fifth close with the counter at 4
                                // gives up until an onOpen resets it.
                                if (!WebSocket.isKilled() && mNumberOfReconnect < 4) {
                                    mNumberOfReconnect++;
                                    try {
                                        WebSocket.reconnect();
                                    } catch (WebSocketException ignored) {
                                    }
                                }

                            }
                        });
                    }
                }
            });
        } catch (WebSocketException e) {
            e.getLocalizedMessage();
        }
    }

    private void drawCars() {
        mCarsRenderer.render();
    }

    /**
     * Runs on a background thread; closing the info window touches views, so it is posted to the
     * UI thread, while clearing and rendering stay on this thread.
     */
    @Background
    protected void redrawCars() {
        mCarsRenderer.clear();
        // need to recheck getActivity cause it can be null here
        Activity mActivity = getActivity();
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getMapHelper().getInfoWindow().close();
                }
            });
            drawCars();
        }
    }

    /**
     * No-op until setLayersEnabled has been called.
     */
    @Background
    public void drawLayers() { // works in bg thread
        if (layersEnabled) {
            mLayerController.drawLayers();
        }
    }

    public void redrawCarsAndLayers() {
        drawLayers();
        redrawCars();
    }

    /**
     * Layers are redrawn before the renderer shows the requested car.
     */
    public void showCar(Long carId) {
        drawLayers();
        mCarsRenderer.showFoundedCar(carId);
    }

    public void followCar(Long followedCarId) {
        mCarsRenderer.enableFollowCarMode(followedCarId);
    }

    public boolean isFollowCarMode() {
        return mCarsRenderer.isFollowCarMode();
    }

    public void disableFollowCarMode() {
        BaseActivity activity = (BaseActivity) getActivity();
        Toolbar mainToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.VISIBLE);
        }
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_follow_mode);
        if (toolbar != null) {
            toolbar.findViewById(R.id.actionBarTitleContainer).setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
        }
        mCarsRenderer.disableFollowCarMode();
        activity.setSupportActionBar(mainToolbar);
    }

    /**
     * Runs on the UI thread; the counter TextViews are looked up lazily on the first call and
     * cached in the fields.
     */
    @UiThread
    public void setNumberOfCars(Integer active, Integer inactive, Integer total) {
        if (mTextViewTotal == null) {
            View statisticsContainer = mToolbarContent.findViewById(R.id.statisticsContainer);
            mTextViewTotal = (TextView) statisticsContainer.findViewById(R.id.textViewTotal);
            mTextViewInactive = (TextView) statisticsContainer.findViewById(R.id.textViewInactive);
            mTextViewActive = (TextView) statisticsContainer.findViewById(R.id.textViewActive);
        }
        // The current counts are read back from the on-screen text, so the views must already hold
        // numeric text.
        int curActives = Integer.parseInt(mTextViewActive.getText().toString());
        int curInactives = Integer.parseInt(mTextViewInactive.getText().toString());
        int curTotal = Integer.parseInt(mTextViewTotal.getText().toString());
        // Updates and redraws only when a count changed: showing 3/2/5 and receiving 3/2/5 does
        // nothing, while receiving 4/1/5 updates the text and redraws unless follow mode is on.
        if (curActives != active || curInactives != inactive || total != curTotal) {
            mTextViewActive.setText(String.valueOf(active));
            mTextViewInactive.setText(String.valueOf(inactive));
            mTextViewTotal.setText(String.valueOf(total));
            if (!mCarsRenderer.isFollowCarMode()) {
                redrawCars();
            }
        }
    }

    /**
     * Refetches only in follow mode or after an absence of at least 60 000 ms; for example, 45 s
     * since onStop skips the fetch and 90 s runs it.
     */
    public void refreshData() {
        long sleepTime = System.currentTimeMillis() - onStopTime;
        if (isFollowCarMode() || sleepTime >= 60 * 1000) {
            new RefreshCarDataTask().execute();
        }
    }

    /**
     * Shows a progress dialog, fetches on a background thread, and applies the result on the UI
     * thread before dismissing the dialog.
     */
    private class RefreshCarDataTask extends AsyncTask<Void, Void, Void> {

        // Empty unless a follow-mode history came: follow mode may begin while a plain refresh runs.
        List<CarHistory> carHistory = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // In follow mode only the followed car's track is fetched; otherwise the car,
            // organisation and group stores are all reloaded.
            if (isFollowCarMode()) {
                Car followedCar = mCarsRenderer.getFollowCar();
                Token token = TokenManager.getToken();
                long onStartTime = System.currentTimeMillis();
                carHistory = new ArrayList<>();
                try {
                    // Asks for the track between the last stop time and now; on any caught error
                    // carHistory stays empty and the car is left where it was.
                    carHistory = Api.getService().getCarHistory(followedCar.getGlonassId(), onStopTime, onStartTime, token.getValue());
                } catch (NoConnectionException | NoHttpResponseException | AccessDeniedException | ResourcesNotFoundedException ignored) {
                } catch (RetrofitError e) {
                    // suppress timeout exception
                    if (!(e.getCause() instanceof InterruptedIOException)) {
                        Crashlytics.logException(e);
                    }
                }
                // Advancing the start time means the next follow-mode fetch requests only points
                // after this one.
                onStopTime = onStartTime;
            } else {
                // The stores are fetched first because setCountCarsGroups counts from their
                // contents.
                StoreManager.getInstance().fetchStore(Stores.CARS);
                StoreManager.getInstance().fetchStore(Stores.ORGANIZATIONS);
                StoreManager.getInstance().fetchStore(Stores.GROUPS);
                getCarsStatistics().setCountCarsGroups();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CarsActiveChecker.check();
            if (isFollowCarMode()) {
                // The followed car is moved to the last track point, then every point is appended
                // to its drawn path in order.
                if (!carHistory.isEmpty()) {
                    CarHistory lastPoint = carHistory.get(carHistory.size() - 1);
                    mCarsRenderer.getFollowCar().setLat(lastPoint.getLat());
                    mCarsRenderer.getFollowCar().setLon(lastPoint.getLng());
                    for (CarHistory point : carHistory) {
                        mCarsRenderer.updatePathFollowedCar(new GeoPoint(point.getLat(), point.getLng()));
                    }
                }
                // Runs even with an empty history, so the followed car's display is refreshed
                // either way.
                mCarsRenderer.updateCarData(mCarsRenderer.getFollowCar());
            } else {
                redrawCarsAndLayers();
            }
            dismissProgressDialog();
        }
    }

    /**
     * A null field means no timers are running, so repeated starts from onStart and onOpen create
     * only one CarsTimers.
     */
    private void startCarTimer() {
        if (mCarsTimers == null) {
            mCarsTimers = new CarsTimers();
            mCarsTimers.go(this);
        }
    }

    /**
     * Nulling the field after cancelling lets a later startCarTimer create fresh timers.
     */
    private void stopCarTimer() {
        if (mCarsTimers != null) {
            mCarsTimers.cancelTimers();
            mCarsTimers = null;
        }
    }


    @Click
    public void btnZoomIn() {
        mapView.getController().zoomIn();
    }

    @Click
    public void btnZoomOut() {
        mapView.getController().zoomOut();
    }

    /**
     * Handles three cases: no location permission asks for it, GPS on centres the map on the user,
     * and GPS off sends the user to settings.
     */
    @Click
    public void btnLocation() {
        // The check comes first, so the location branches only run once fine-location permission
        // is granted.
        int hasGpsPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasGpsPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GPS_PERMISSION);
        } else if (NetworkUtil.isGPSEnabled()) {
            enablingLocationInSettings = false;
            GeoPoint myLocation = mMapHelper.getLocationOverlay().getMyLocation();
            // Falls back to the system's last known fix when the overlay has none yet; if both are
            // absent, a toast is shown instead.
            if (myLocation == null) {
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Activity.LOCATION_SERVICE);
                Location lastKnownLocation = LocationUtils.getLastKnownLocation(locationManager);
                if (lastKnownLocation != null) {
                    myLocation = new GeoPoint(lastKnownLocation);
                }
            }
            if (myLocation == null) {
                Toast.makeText(getActivity(), cant_find_your_location, Toast.LENGTH_SHORT).show();
            } else {
                mapView.getController().animateTo(myLocation);
                mMapHelper.redrawMyLocation();
            }
        } else {
            // Returning from settings with GPS still off only clears the flag, so the dialog is
            // not shown again right away.
            if (enablingLocationInSettings) {
                enablingLocationInSettings = false;
            } else {
                // Dialog for the GPS-off case; choosing settings sets the flag that makes onResume
                // retry.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getActivity().startActivity(callGPSSettingIntent);
                        enablingLocationInSettings = true;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.gps_disabled)
                        .setPositiveButton(R.string.go_to_settings, okListener);
                builder.show();
            }
        }
    }

    public MapHelper getMapHelper() {
        return mMapHelper;
    }

    public LayerController getLayerController() {
        return mLayerController;
    }

    public boolean getLayersEnabled() {
        return layersEnabled;
    }

    /**
     * There is no matching call here that turns layers off again.
     */
    public void setLayersEnabled() {
        layersEnabled = true;
    }

    public CarsRenderer getCarsRenderer() {
        return mCarsRenderer;
    }


    /**
     * Exposes the first-open flag; this class only stores it, and callers read and set it.
     */
    public boolean isFirstOpenMap() {
        return mFirstOpenMap;
    }

    public void setFirstOpenMap(boolean mFirstOpenMap) {
        this.mFirstOpenMap = mFirstOpenMap;
    }

    public FragmentsCallbacks getCallbacks() {
        return mCallbacks;
    }

    public WSController getWSController() {
        return mWSController;
    }

    public CarsStatistics getCarsStatistics() {
        return mCarsStatistics;
    }

    /**
     * Saves only when a current profile exists; mProfileInfo is the profile captured in
     * defaultSettings.
     */
    private void saveCurrentMapBBox() {
        if (ProfilePrefs.getCurrentProfile() != null) {
            BoundingBoxE6 bbox = mapView.getBoundingBox();
            // The E6 integer coordinates are divided by 1E6 into degrees (for example 55750000
            // becomes 55.75) and joined in north, south, east, west order.
            mProfileInfo.setBoundingBox(bbox.getLatNorthE6() / 1E6 + ", " + bbox.getLatSouthE6() / 1E6 + ", " + bbox.getLonEastE6() / 1E6 + ", " + bbox.getLonWestE6() / 1E6);
            List<ProfileInfo> profiles = ProfilePrefs.getProfiles();
            // Remove-then-add swaps the equal stored entry for this updated instance and moves it
            // to the end; if no equal profile is stored, nothing is saved.
            if (profiles.remove(mProfileInfo)) {
                profiles.add(mProfileInfo);
                ProfilePrefs.saveProfiles(profiles);
                if (mProfileInfo.equals(ProfilePrefs.getCurrentProfile())) {
                    ProfilePrefs.setCurrentProfile(mProfileInfo);
                }
            }
        }
    }

}
