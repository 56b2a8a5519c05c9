/*
 * Fills a report popup with the time, speed and distance travelled for one point of a car's
 * history. The marker's related object must be a ReportActivity.CarReportInfo, which supplies both
 * the history record and the odometer reading the distance is measured from.
 */
package com.draralor.automap.osmdroid;

import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.activities.ReportActivity;
import com.draralor.automap.models.CarHistory;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.views.MapView;

public class CarReportInfoWindow extends MarkerInfoWindow {

    private TextView time = (TextView) mView.findViewById(R.id.time);
    private TextView speed = (TextView) mView.findViewById(R.id.speed);
    private TextView length = (TextView) mView.findViewById(R.id.length);

    public CarReportInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }

    @Override
    public void onOpen(Object item) {
        MarkerWrapper markerWrapper = (MarkerWrapper) item;
        ReportActivity.CarReportInfo carReportInfo = (ReportActivity.CarReportInfo) markerWrapper.getRelatedObject();
        CarHistory carHistory = carReportInfo.getCarHistory();

        // A new formatter per open keeps the pattern with a full year and no trailing spaces.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Date date = new Date(carHistory.getData());
        String sdfTime = sdf.format(date);

        time.setText(sdfTime);
        speed.setText(getView().getContext().getString(R.string.km_h, carHistory.getSpeed()));

        // The odometer difference is divided by 1000 before the km format; readings of 15300 and a
        // first value of 12800 show 2.5.
        double distanceKm = (carHistory.getOdometr() - carReportInfo.getFirstOdometr()) / 1000.0;
        length.setText(getView().getResources().getString(R.string.km, distanceKm));
    }
}
