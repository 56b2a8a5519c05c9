/*
 * Lists gauges as rows of name, value and last update time on alternating white and gray
 * backgrounds. getGaugeValue looks up the gauge's category in the GAUGE_CATEGORIES store to decide
 * how to show the value. Analog gauges show their number. Anything else, or an analog gauge
 * flagged for digital display, goes through getGaugeDinValue as an on/off label.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.GaugeCategory;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GaugesArrayAdapter extends ArrayAdapter<Gauge> {
    private Activity mContext;
    private List<Gauge> mList;
    private boolean invertColors;
    private int [] colors ;
    private Store gaugeCatStore;

    public GaugesArrayAdapter(Activity context, List<Gauge> result) {
        super(context, R.layout.list_item_car_gauge, result);
        this.mContext = context;
        this.mList = result;
        gaugeCatStore = StoreManager.getInstance().getStore(Stores.GAUGE_CATEGORIES);

        colors = new int[] {
                mContext.getResources().getColor(R.color.white),
                mContext.getResources().getColor(R.color.gray)
        };

        // An odd-sized list flips the alternation: with 3 items position 0 gets gray, with 4 items
        // it gets white. The flag is set only here, so it reflects the list size at construction.
        invertColors = !((result.size() % 2) == 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View customView = convertView;

        if (!mList.isEmpty()) {
            Gauge gauge = mList.get(position);

            if (customView == null) {
                customView = mContext.getLayoutInflater().inflate(R.layout.list_item_car_gauge, parent, false);
            }

            // colorPos alternates 0, 1, 0, ...; when inverted, colors.length − 1 − colorPos maps 0
            // to 1 and 1 to 0.
            int colorPos = position % colors.length;
            customView.setBackgroundColor(invertColors ? colors[ colors.length - 1 - colorPos] : colors[colorPos]);

            TextView gaugeNameF = (TextView) customView.findViewById(R.id.gaugeName);
            TextView gaugeValueF = (TextView) customView.findViewById(R.id.gauge_value);
            TextView updateTimeF = (TextView) customView.findViewById(R.id.updateTime);

            gaugeNameF.setText(gauge.getName());
            gaugeValueF.setText(getGaugeValue(gauge));
            updateTimeF.setText(prepareUpdateTime(gauge));
        }

        return customView;
    }

    private String getGaugeValue(Gauge gauge) {
        String gaugeValueString;
        GaugeCategory gaugeCategory = (GaugeCategory) gaugeCatStore.getById(gauge.getCategoryId());

        boolean isAnalog = gaugeCategory.getShortName().equals("analog");
        Boolean analogToDin = gauge.getAnalogToDin();
        // A null flag counts as false, so only an explicit true routes an analog gauge to the
        // on/off display.
        if (analogToDin == null) {
            analogToDin = false;
        }

        if (!isAnalog || analogToDin ){
            gaugeValueString = getGaugeDinValue(gauge);
        } else {
            Double analog = gauge.getAnalog();
            if(analog != null) {
                gaugeValueString = analog.toString();
            } else {
                // A missing analog reading shows "0".
                gaugeValueString = "0";
            }
        }

        return gaugeValueString;
    }

    private String getGaugeDinValue(Gauge gauge) {
        String sensorStateValue;
        if (gauge.getDin() != null) {
            boolean gaugeDinVal = gauge.getDin();
            // A null invert flag means no inversion; e.g. din true with dinInvert true shows the
            // off label.
            boolean dinInvert = (gauge.getDinInvert() == null) ? false : gauge.getDinInvert();
            if (dinInvert) {
                gaugeDinVal = (!gaugeDinVal) ? true : false;
            }
            sensorStateValue = gaugeDinVal ? mContext.getString(R.string.on_label) : mContext.getString(R.string.off_label);
        } else {
            // A gauge with no digital reading at all shows " - " instead of on or off.
            sensorStateValue = " - ";
        }
        return sensorStateValue;
    }

    private String prepareUpdateTime(Gauge gauge) {
        // This placeholder is shown when getUpdateData is null. Otherwise the millisecond
        // timestamp is formatted as day.month and time, without a year.
        String timeString = "\u2015";
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss");
        Long timeLong = gauge.getUpdateData();
        if (timeLong != null) {
            Date updateDate = new Date(timeLong);
            timeString = sdf.format(updateDate);
        }
        return timeString;
    }
}
