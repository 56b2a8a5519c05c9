/*
 * Fills a report event popup with the event's time and its info text. The marker's related object
 * must be a ReportActivity.ReportEvent; the time is formatted as day, month and time, without the
 * year.
 */
package com.draralor.automap.osmdroid;

import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.activities.ReportActivity;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.views.MapView;

public class CarReportWindow extends MarkerInfoWindow {

    private TextView info = (TextView) mView.findViewById(R.id.info);
    private TextView date = (TextView) mView.findViewById(R.id.date);

    public CarReportWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }

    @Override
    public void onOpen(Object item) {
        MarkerWrapper markerWrapper = (MarkerWrapper) item;
        ReportActivity.ReportEvent reportEvent = (ReportActivity.ReportEvent) markerWrapper.getRelatedObject();
        // This pattern omits the year, unlike the other report popup.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss");
        Date time = new Date(reportEvent.getDate());
        String sdfTime = sdf.format(time);
        date.setText(sdfTime);
        // The info text is shown exactly as the event supplies it.
        info.setText(reportEvent.getInfo());

    }
}
