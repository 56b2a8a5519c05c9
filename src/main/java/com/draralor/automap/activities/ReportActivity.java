package com.draralor.automap.activities;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.ReportEventsArrayAdapter;
import com.draralor.automap.adapters.ReportGaugesArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.fragments.IntervalsReportsFragment;
import com.draralor.automap.models.CarHistory;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.reports.GraphicalReport;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.osmdroid.CarReportInfoWindow;
import com.draralor.automap.osmdroid.CarReportWindow;
import com.draralor.automap.osmdroid.MapHelper;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.StoreManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Graphical report of a car for an interval: the track from IntervalsReportsFragment.GRAPHICAL_REPORT
 * with a marker per point and per event, the list of events and the car's gauges, each of which
 * opens its history for the same interval.
 */
@EActivity
public class ReportActivity extends BaseActivity {

    @ViewById MapView mapView;
    @ViewById ListView eventsList;
    @ViewById ListView gaugesList;
    @Extra("glonassId") Long glonassId;
    @Extra("tsFrom") long tsFrom;
    @Extra("tsTo") long tsTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in ReportGaugesActivity: after the process was recreated the static report is gone,
        // so no layout (and no @AfterViews) is set up.
        if (!AutomapApplication.RECREATED_WITH_PROCESS) {
            setContentView(R.layout.activity_report);
            setToolbar();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @AfterViews
    public void main() {
        // The same 512-pixel source as MapHelper.setTileSettings: osmdroid keeps one tile size for
        // all maps, and the main map stays open under this screen.
        mapView.setTileSource(new XYTileSource("Geo4Me2x", 1, 20, 512, ".png",
                new String[]{"http://basemap.tiles.example/worldmap2x/"}));
        mapView.setMultiTouchControls(true);

        GraphicalReport report = IntervalsReportsFragment.GRAPHICAL_REPORT;
        showTrack(report.getSpeedTracks());
        showEvents(report.getEvents());
        getGauges();
    }

    /**
     * The line goes first, so the point markers are drawn over it.
     */
    private void showTrack(List<CarHistory> speedTracks) {
        final ArrayList<GeoPoint> points = new ArrayList<>();
        List<MarkerWrapper> markers = new ArrayList<>();
        CarReportInfoWindow infoWindow = new CarReportInfoWindow(R.layout.bubble_car_report_info, mapView);
        Double firstOdometr = speedTracks.get(0).getOdometr();
        for (CarHistory carHistory : speedTracks) {
            GeoPoint point = new GeoPoint(carHistory.getLat(), carHistory.getLng());
            points.add(point);
            markers.add(createMarker(point, Color.parseColor("#0079aa"), 10, infoWindow,
                    new CarReportInfo(carHistory, firstOdometr)));
        }

        Polyline polyline = new Polyline(this);
        polyline.setColor(Color.parseColor("#0079aa"));
        polyline.setWidth(5);
        polyline.setPoints(points);
        mapView.getOverlays().add(polyline);
        mapView.getOverlays().addAll(markers);

        // The zoom that fits the track needs the map's size, known only after layout.
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                BoundingBoxE6 boundingBox = BoundingBoxE6.fromGeoPoints(points);
                mapView.getController().setZoom(MapHelper.getBoundsZoom(mapView, boundingBox, false));
                mapView.getController().setCenter(boundingBox.getCenter());
            }
        });
    }

    /**
     * Events get bigger red markers; a tap on a row moves the map to the event and opens its window.
     */
    private void showEvents(List<GraphicalReport.Event> events) {
        List<MarkerWrapper> markers = new ArrayList<>();
        CarReportWindow infoWindow = new CarReportWindow(R.layout.bubble_car_report_event, mapView);
        for (GraphicalReport.Event event : events) {
            markers.add(createMarker(new GeoPoint(event.getLat(), event.getLng()), Color.RED, 16,
                    infoWindow, new ReportEvent(event.getDate(), event.getInfo())));
        }
        mapView.getOverlays().addAll(markers);

        eventsList.setAdapter(new ReportEventsArrayAdapter(this, markers));
        eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MarkerWrapper marker = (MarkerWrapper) view.getTag();
                mapView.getController().animateTo(marker.getPosition());
                marker.showInfoWindow();
            }
        });
    }

    /**
     * A round marker of the given colour and diameter in dp, centred on its point.
     */
    private MarkerWrapper createMarker(GeoPoint point, int color, int sizeDp, MarkerInfoWindow infoWindow,
                                       Object relatedObject) {
        int size = (int) (sizeDp * getResources().getDisplayMetrics().density);
        GradientDrawable icon = new GradientDrawable();
        icon.setShape(GradientDrawable.OVAL);
        icon.setColor(color);
        icon.setStroke(Math.max(1, size / 5), Color.WHITE);
        icon.setSize(size, size);

        MarkerWrapper marker = new MarkerWrapper(mapView);
        marker.setPosition(point);
        marker.setIcon(icon);
        marker.setAnchor(0.5f, 0.5f);
        marker.setInfoWindow(infoWindow);
        marker.setRelatedObject(relatedObject);
        return marker;
    }

    /**
     * The gauges are those of the car with this GLONASS id, in the device language.
     */
    @Background
    public void getGauges() {
        Car car = ((Cars) StoreManager.getInstance().getStore(Stores.CARS)).getCarByGlonassId(glonassId);
        List<Gauge> gauges = null;
        try {
            gauges = Api.getService().getCarGauges(car.getId(), TokenManager.getToken().getValue(),
                    Locale.getDefault().getLanguage());
        } catch (NoConnectionException | NoHttpResponseException | AccessDeniedException | ResourcesNotFoundedException e) {
            e.printStackTrace();
        }
        showGauges(car, gauges);
    }

    @UiThread
    public void showGauges(Car car, List<Gauge> gauges) {
        setTitle(car.getName());
        // A failed request leaves the list empty.
        if (gauges != null) {
            gaugesList.setAdapter(new ReportGaugesArrayAdapter(this, gauges));
            gaugesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ReportGaugesActivity_.intent(ReportActivity.this)
                            .gauge((Gauge) view.getTag())
                            .glonassId(glonassId)
                            .tsFrom(tsFrom)
                            .tsTo(tsTo)
                            .start();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Related object of a track point marker, shown by CarReportInfoWindow.
     */
    public static class CarReportInfo {
        private CarHistory mCarHistory;
        /**
         * Odometer of the report's first point, so the window shows the distance driven since.
         */
        private Double mFirstOdometr;

        public CarReportInfo(CarHistory carHistory, Double firstOdometr) {
            mCarHistory = carHistory;
            mFirstOdometr = firstOdometr;
        }

        public CarHistory getCarHistory() {
            return mCarHistory;
        }

        public Double getFirstOdometr() {
            return mFirstOdometr;
        }
    }

    /**
     * Related object of an event marker, shown by CarReportWindow and ReportEventsArrayAdapter.
     */
    public static class ReportEvent {
        private long mDate;
        private String mInfo;

        public ReportEvent(long date, String info) {
            mDate = date;
            mInfo = info;
        }

        public long getDate() {
            return mDate;
        }

        public String getInfo() {
            return mInfo;
        }
    }
}
