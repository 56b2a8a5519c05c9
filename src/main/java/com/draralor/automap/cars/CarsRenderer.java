/*
 * Keeps the map's car markers in step with the car store and with live socket updates. render
 * clears the map and starts a CarsTask, which fills a fresh cluster overlay through createMarker.
 * When that task finishes, it adds the overlay and subscribes the store's cars to the socket.
 * applyCarsUpdates then passes each parsed update to updateCarData, which moves an existing marker
 * or creates a missing one, and refreshes the overlay. mHashMarkers, keyed by glonassId, is the
 * shared index both paths use to find a car's marker. Follow mode swaps the cluster for one
 * holding only the followed car and draws its path as a polyline that grows with each update.
 */
package com.draralor.automap.cars;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.draralor.automap.R;
import com.draralor.automap.enums.CarIconState;
import com.draralor.automap.enums.CarIconType;
import com.draralor.automap.enums.State;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.osmdroid.CarInfoWindow;
import com.draralor.automap.osmdroid.CustomDBSCAN;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.osmdroid.MarkerWithLabel;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Organizations;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.CarsActiveChecker;
import com.draralor.automap.utils.IconUtils;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.service.OrgCars;
import com.draralor.automap.webSocket.WebSocket;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;

/**
 * Класс отвечечающий за отрисовку машинок
 */
public class CarsRenderer {
    private static final String LOG_TAG = CarsRenderer.class.getSimpleName();
    private MapFragment mMapFragment;
    private Cars mCarStore;
    private CarsTask mCarsTask;
    // список изменившихся обектов
    private ConcurrentHashMap<Long, Car> mUpdatedCars = new ConcurrentHashMap<>();
    // машинки которые на карте; the render task writes it on its background thread while socket
    // updates read it on the UI thread, so every call is synchronized.
    private Map<Long, MarkerWrapper> mHashMarkers = Collections.synchronizedMap(new HashMap<Long, MarkerWrapper>());
    /**
     * Cluster overlay holding the car markers; it is null until the render task or follow mode
     * creates one, and createMarker needs it set.
     */
    private CustomDBSCAN mClusterMarkers = null;
    /**
     * Path of the followed car; each socket update for that car appends one point.
     */
    private Polyline polyline;
    /**
     * Marker placed at the first point of the followed path.
     */
    private MarkerWrapper startPathFollowedCarMarker;
    // признак что режим обзора конкретной машинки включен
    private boolean followCarMode = false;
    // признак что перед показом найденной машинки нужно перерисовать карту
    private boolean orgIsDirty = false;
    // каждый раз перецентруем карту если обновились данные об машинке, но если мы ранее еще не кончили перенацетровк, то пропускаем
    private boolean alreadyCentering = false;
    /**
     * Car being followed; it is replaced by each parsed update for its glonassId, so after the
     * first update it carries only the fields jsonToCar sets.
     */
    private Car followCar;

    /**
     * Must run before the other methods, since they reach the map through mMapFragment, and
     * showCarMarker and enableFollowCarMode read mCarStore.
     */
    public void init(MapFragment mapFragment) {
        mMapFragment = mapFragment;
        mCarStore = ((Cars) StoreManager.getInstance().getStore(Stores.CARS));
    }

    /**
     * Проверяем какие обекты нужно обновить
     *
     * @param jsonCarUpdates апдейты обекта с котрыми мы работаем
     * @throws JSONException
     */
    public void applyCarsUpdates(JSONObject jsonCarUpdates) throws JSONException {
        // Throws JSONException when the payload has no WS_DATA array or an element lacks a field
        // jsonToCar reads; updates applied before the failing element stay applied.
        JSONArray jsonArray = jsonCarUpdates.getJSONArray(WebSocket.WS_DATA);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject car = jsonArray.getJSONObject(i);
            Car instance = jsonToCar(car);
            updateCarData(instance);
            // The path grows by one point for every update of the followed car, after
            // updateCarData has handled it.
            if (isFollowCarMode() && instance.getGlonassId().equals(followCar.getGlonassId())) {
                updatePathFollowedCar(new GeoPoint(instance.getLat(), instance.getLon()));
                followCar = instance;
            }
        }
        // обновляем данные в машинках на карте
        if (mClusterMarkers != null) {
            // Invalidated once after the whole batch rather than once per car.
            mClusterMarkers.invalidate();
        }
        mMapFragment.mapView.postInvalidate();
    }


    /**
     * Builds a partial Car holding only the live fields, with the timestamp read from the "data"
     * key; it serves as a carrier for updateCarData.
     */
    private Car jsonToCar(JSONObject jsonObject) throws JSONException {
        Car car = new Car();
        car.setGlonassId(jsonObject.getLong("glonassId"));
        car.setDirection(jsonObject.getInt("direction"));
        car.setSpeed(jsonObject.getDouble("speed"));
        car.setLastUpdate(jsonObject.getLong("data"));
        car.setLat(jsonObject.getDouble("lat"));
        car.setLon(jsonObject.getDouble("lon"));
        return car;
    }

    /**
     * Удаляем с карты машинки
     */
    public void cleanMapFromMarkers() {
        // Only detaches the overlay; markers stay in mHashMarkers until the caller clears it.
        if (mClusterMarkers != null) {
            mMapFragment.getMapHelper().removeOverlay(mClusterMarkers);
        }
    }

    public void updatePathFollowedCar(GeoPoint geoPoint) {
        // Needs a polyline from createPolylineFollowedCar or setPolyline; the point list is read,
        // extended and set back so the polyline takes the new point.
        List<GeoPoint> points = getPolyline().getPoints();
        points.add(geoPoint);
        getPolyline().setPoints(points);
        mMapFragment.mapView.postInvalidate();
    }

    /**
     * Обновляет инфу о машинке
     *
     * @param car
     */
    public void updateCarData(Car car) {
        // Existing marker: the live fields are copied onto the Car the marker holds, so the
        // marker, the info window and mUpdatedCars all see the same object.
        MarkerWrapper markerWithLabel = mHashMarkers.get(car.getGlonassId());
        if (markerWithLabel != null) {
            Car instance = (Car) markerWithLabel.getRelatedObject();
            instance.setDirection(car.getDirection());
            instance.setSpeed(car.getSpeed());
            instance.setLastUpdate(car.getLastUpdate());
            instance.setLat(car.getLat());
            instance.setLon(car.getLon());
            // Keyed by the car's id, not its glonassId.
            mUpdatedCars.put(instance.getId(), instance);
            updateMarkerPosition(markerWithLabel, instance);
        } else if (!followCarMode) {
            Cars car_store = (((Cars) StoreManager.getInstance().getStore(Stores.CARS)));
            Car instance = car_store.getCarByGlonassId(car.getGlonassId());
            Long carOrgId = instance.getOrganizationId();
            List<Long> tagsIds = instance.getTagsIds();
            List<Long> foCarsTagsIds = getCarsTagIds();
            // draw ends false, and a marker is created, when no tag filter is set or when any of
            // the car's tags is in the filter. Example: filter [5, 7] with car tags [7] gives
            // false; filter [5] with car tags [3], or with no tags, leaves it true and no marker
            // is made.
            boolean draw = foCarsTagsIds != null;
            if (draw && (tagsIds) != null) {
                for (Long aLong : tagsIds) {
                    if (foCarsTagsIds.indexOf(aLong) != -1) {
                        draw = false;
                    }
                }
            }
            Organizations storeOrganization = (Organizations) StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);
            Organization organization = storeOrganization.getById(carOrgId);
            // Cars of organizations in the NOT_SELECTED state are never added here. A car whose
            // organization is missing from the store is added, as render draws it too.
            if (organization == null || organization.getSelected() != State.NOT_SELECTED) {
                if (!draw) {
                    createMarker(instance);
                }
            }
        }
    }

    public List<Long> getCarsTagIds() {
        return mMapFragment.getCallbacks().getCarsTagIds();
    }

    /**
     * запускает процесс отрисовки машинок, процесс асинхронный
     */
    public void render() {
        // clear cancels a running task so that its onPost, which adds its overlay and subscribes,
        // is not called, and it empties the index before the new task refills it.
        clear();
        mCarsTask = new CarsTask(this);
        mCarsTask.execute(new ICarTask() {
            @Override
            public void updateCarCounts(Integer... args) {
                mMapFragment.setNumberOfCars(args[0], args[1], args[2]);
            }

            @Override
            public void onPost() {
                // Runs on the UI thread after the task's createMarker calls, so the overlay is
                // added already filled.
                mMapFragment.getMapHelper().addOverlay(getClusterMarkers());
                mMapFragment.dismissProgressDialog();
                // The first render of a map session only clears the flag; later renders subscribe
                // every glonassId in the store to socket updates.
                if (!mMapFragment.isFirstOpenMap()) {
                    Cars carStore = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
                    Set<Long> glonassIds = carStore.getGlonassIds();
                    mMapFragment.getWSController().subscribeCarsToWs(glonassIds);
                } else {
                    mMapFragment.setFirstOpenMap(false);
                }
            }

            @Override
            public void setClusters() {
                // Called from doInBackground before any createMarker call, which adds to this
                // overlay.
                setClusterMarkers(new CustomDBSCAN(mMapFragment));
            }
        });
       // Runs right after the task is started, without waiting for it.
       updatedOrgs();
    }

    private void updatedOrgs() {
        final long DAY_IN_SEC = 86400;
        long nowInSec = System.currentTimeMillis() / 1000;
        long orgsLastUpdate = Prefs.getOrgsLastUpdateTime();
        // Starts the organization refresh when the stored time, in seconds, is at least a day old;
        // a stored 0 skips it. Example: now 1,000,000 and stored 913,600 gives 913,600 <= 913,600,
        // so it runs.
        if (orgsLastUpdate <= nowInSec - DAY_IN_SEC && orgsLastUpdate != 0) {
            OrgCars orgCars = new OrgCars();
            orgCars.countUp();
        }
    }

    public boolean isFollowCarMode() {
        return followCarMode;
    }

    public void setFollowCarMode(boolean followCarMode) {
        this.followCarMode = followCarMode;
    }


    public Car getFollowCar() {
        return followCar;
    }

    public void setFollowCar(Car followCar) {
        this.followCar = followCar;
    }

    /**
     * инициализирует полилинию и создает маркер начала пути на карте
     *
     * @param geoPoint
     */
    private void createPolylineFollowedCar(GeoPoint geoPoint) {
        // Overwrites the field without detaching an older polyline; enableFollowCarMode removes
        // the previous one first.
        polyline = new Polyline(mMapFragment.getActivity());
        getPolyline().setColor(Color.parseColor("#0079aa"));
        getPolyline().setWidth(5);
        createStartPathMarker(geoPoint);
        // The start marker is added after the polyline, so it is drawn above the path.
        mMapFragment.mapView.getOverlays().add(getPolyline());
        mMapFragment.mapView.getOverlays().add(getStartPathFollowedCarMarker());
    }

    public void createStartPathMarker(GeoPoint geoPoint) {
        Drawable trackStartIcon = mMapFragment.getResources().getDrawable(R.drawable.track_start);
        startPathFollowedCarMarker = new MarkerWrapper(mMapFragment.mapView);
        getStartPathFollowedCarMarker().setPosition(geoPoint);
        getStartPathFollowedCarMarker().setInfoWindow(null);
        getStartPathFollowedCarMarker().setIcon(trackStartIcon);
    }

    /**
     * Показываем выбранную машинку
     *
     * @param carId
     */
    public void showCarMarker(Long carId) {
        // The marker is looked up here, outside the posted Runnable; if the car has no marker,
        // showMarker only logs.
        final Car car = mCarStore.getById(carId);
        final MarkerWrapper marker = mHashMarkers.get(car.getGlonassId());
        mMapFragment.mapView.post(new Runnable() {
            @Override
            public void run() {
                mMapFragment.getMapHelper().closeInfoWindow();
                showMarker(marker);

            }
        });
        // Cleared at once, before the posted Runnable runs.
        setOrgIsDirty(false);
    }

    public void showMarker(MarkerWrapper marker) {
        if (marker != null) {
            // Uses a fixed zoom of 14, then centers the map, then opens the info window.
            mMapFragment.mapView.getController().setZoom(14);
            mMapFragment.mapView.getController().setCenter(marker.getPosition());
            marker.showInfoWindow();
        } else {
            Log.e(LOG_TAG, "showMarker: the marker is null");
        }

    }

    /**
     * зум на машинку
     *
     * @param carId
     */
    public void enableFollowCarMode(Long carId) {
        // The old path is removed, the follow state is set, and the marker index and cluster are
        // cleared before the single-car cluster is built.
        mMapFragment.btnLocation.setVisibility(View.INVISIBLE);
        mMapFragment.mapView.getOverlays().remove(getPolyline());
        mMapFragment.mapView.getOverlays().remove(getStartPathFollowedCarMarker());
        mMapFragment.mapView.invalidate();
        Car car = mCarStore.getById(carId);
        setFollowCar(car);
        setFollowCarMode(true);
        mMapFragment.getMapHelper().closeInfoWindow();
        mHashMarkers.clear();
        cleanMapFromMarkers();

        GeoPoint geoPoint = new GeoPoint(car.getLat(), car.getLon());
        mMapFragment.mapView.getController().setZoom(14);
        mMapFragment.mapView.getController().setCenter(geoPoint);

        createPolylineFollowedCar(geoPoint);
        updatePathFollowedCar(geoPoint);
        // показать на карте
        mClusterMarkers = new CustomDBSCAN(mMapFragment);
        createMarker(car);
        mMapFragment.getMapHelper().addOverlay(mClusterMarkers);
        // выключить отображение инфы
        mHashMarkers.get(car.getGlonassId()).setInfoWindow(null);
        mMapFragment.showTitle();
    }

    public void createMarker(Car car) {
        GeoPoint gPt = new GeoPoint(car.getLat(), car.getLon());
        // updateCarData later writes the live fields onto the Car set here as the related object.
        MarkerWrapper markerWithLabel = new MarkerWithLabel(mMapFragment.mapView, car);
        markerWithLabel.setPosition(gPt);
        markerWithLabel.setInfoWindow(mMapFragment.getMapHelper().getInfoWindow());
        markerWithLabel.setRelatedObject(car);
        markerWithLabel.setIcon(IconUtils.INSTANCE.loadIcon(car, car.getActiveState(), mMapFragment.mapView.getContext()));
        // Only DIM_2 icons are rotated to the car's direction.
        if (car.getIconType() == CarIconType.DIM_2.getValue()) {
            markerWithLabel.setRotation(car.getDirection());
        }
        // Called from CarsTask's background thread as well as the UI thread; getClusterMarkers()
        // must be non-null here.
        getClusterMarkers().add(markerWithLabel);
        getHashMarkers().put(car.getGlonassId(), markerWithLabel);
    }

    /**
     * показать машинки всех не зумменое машинки
     */
    public void disableFollowCarMode() {
        // Undoes enableFollowCarMode; render then rebuilds every car marker from the store.
        mMapFragment.btnLocation.setVisibility(View.VISIBLE);
        setFollowCarMode(false);
        mMapFragment.mapView.getOverlays().remove(getPolyline());
        mMapFragment.mapView.getOverlays().remove(getStartPathFollowedCarMarker());
        mMapFragment.getCallbacks().getNavigationHelper().disableFollowCarMode();
        mMapFragment.mapView.postInvalidate();
        mMapFragment.showTitle();
        mHashMarkers.clear();
        cleanMapFromMarkers();
        redrawCars();
    }

    private void redrawCars() {
        render();
    }

    /**
     * Перемещаем машинку на новую позицию
     *
     * @param marker машинка
     * @param car    данные об машинке
     */
    private void updateMarkerPosition(MarkerWrapper marker, Car car) {
        GeoPoint loc = new GeoPoint(car.getLat(), car.getLon());

        marker.setPosition(loc);
        // When this car's info window is open, the window is repositioned and the icon is left
        // unchanged.
        boolean selected = updateMarkerInfoWindowPosition(car);
        if (!selected) {
            changeMarkerIcon(car, marker);
        }

        // Runs for every moved marker but acts only for the followed one.
        centerMapInFollowMode();
    }

    private void changeMarkerIcon(final Car car, final MarkerWrapper marker) {
        if (car.getIconType().equals(CarIconType.DIM_2.getValue())) {
            marker.setRotation(car.getDirection());

        }
        // The icon is loaded off the UI thread and set on it. Its state comes from
        // CarsActiveChecker, not from the stored active state that createMarker uses.
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... voids) {
                CarIconState iconState = CarsActiveChecker.isCarActive(car) ? CarIconState.ACTIVE :
                        CarIconState.INACTIVE;
                return IconUtils.INSTANCE.loadIcon(car, iconState.getValue(), mMapFragment.getActivity());
            }

            @Override
            protected void onPostExecute(Drawable icon) {
                marker.setIcon(icon);
                // Puts the same marker back under the same glonassId.
                mHashMarkers.put(car.getGlonassId(), marker);
            }
        }.execute();
    }

    //todo need optimisation
    private boolean updateMarkerInfoWindowPosition(final Car car) {
        // A car counts as selected when the shared info window currently holds a car with the same
        // glonassId.
        boolean selected = carInfoWindowOpened(car);
        if (selected) {
            // Posted so the window moves on the map view's thread after the marker's new position
            // is set.
            mMapFragment.mapView.post(new Runnable() {
                @Override
                public void run() {
                    mMapFragment.getMapHelper().getInfoWindow().updatePosition();
                }
            });
        }
        return selected;
    }

    private boolean carInfoWindowOpened(Car car) {
        CarInfoWindow carInfoWindow = mMapFragment.getMapHelper().getInfoWindow();
        return carInfoWindow != null && carInfoWindow.getCar() != null
                && carInfoWindow.getCar().getGlonassId().equals(car.getGlonassId());
    }


    public void centerMapInFollowMode() {
        // Skips while an earlier recentering is pending, so a burst of updates schedules at most
        // one animation.
        if (isFollowCarMode() && mHashMarkers != null && !alreadyCentering) {
            MarkerWrapper marker = (mHashMarkers.get(followCar
                    .getGlonassId()));
            if (marker != null) {
                GeoPoint geoPoint = marker.getPosition();
                // Recenters only when the marker has left the visible box; inside it, the map
                // stays put.
                if (!mMapFragment.mapView.getBoundingBox().contains(geoPoint)) {
                    alreadyCentering = true;
                    // After 100 ms the map animates to the point and the flag is cleared.
                    mMapFragment.mapView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMapFragment.mapView.getController().animateTo(geoPoint);
                            alreadyCentering = false;
                        }
                    }, 100);
                }
            }
        }
    }

    public Map<Long, MarkerWrapper> getHashMarkers() {
        return mHashMarkers;
    }

    public CustomDBSCAN getClusterMarkers() {
        return mClusterMarkers;
    }

    public void setClusterMarkers(CustomDBSCAN mClusterMarkers) {
        this.mClusterMarkers = mClusterMarkers;
    }

    public ConcurrentHashMap<Long, Car> getUpdatedCars() {
        return mUpdatedCars;
    }

    public void setOrgIsDirty(boolean orgIsDirty) {
        this.orgIsDirty = orgIsDirty;
    }

    public boolean getOrgIsDirty() {
        return orgIsDirty;
    }

    public void stopRendering() {
        // cancel(false) does not interrupt doInBackground, but a cancelled AsyncTask does not get
        // onPostExecute, so this task never adds its overlay.
        if (mCarsTask != null && !mCarsTask.isCancelled()) {
            mCarsTask.cancel(false);
        }
    }

    public void clear() {
        // Stops the task, empties the index, then detaches the overlay.
        stopRendering();
        mHashMarkers.clear();
        cleanMapFromMarkers();
    }

    /**
     * Показываем машинку , которая ранее не была отображена на карте
     *
     * @param carId
     */
    public void showFoundedCar(final Long carId) {
        // When the dirty flag is set, the map's cars and layers are redrawn off the UI thread, and
        // the car is shown only after that returns; otherwise it is shown at once.
        if (getOrgIsDirty()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    mMapFragment.redrawCarsAndLayers();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    showCarMarker(carId);
                }
            }.execute();
        } else {
            showCarMarker(carId);
        }
    }

    public void setPolyline(Polyline polyline, GeoPoint geoPoint) {
        // Removes the previous start marker and path before installing the given polyline with the
        // same colour and width that createPolylineFollowedCar uses.
        mMapFragment.getMapHelper().removeOverlay(startPathFollowedCarMarker);
        mMapFragment.getMapHelper().removeOverlay(this.polyline);
        this.polyline = polyline;
        this.polyline.setColor(Color.parseColor("#0079aa"));
        this.polyline.setWidth(5);
        createStartPathMarker(geoPoint);
        mMapFragment.mapView.getOverlays().add(this.polyline);
        mMapFragment.mapView.getOverlays().add(startPathFollowedCarMarker);
        // The cluster overlay is detached and added again after the new path overlays.
        mMapFragment.getMapHelper().removeOverlay(mClusterMarkers);
        mMapFragment.getMapHelper().addOverlay(mClusterMarkers);
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public MarkerWrapper getStartPathFollowedCarMarker() {
        return startPathFollowedCarMarker;
    }
}
