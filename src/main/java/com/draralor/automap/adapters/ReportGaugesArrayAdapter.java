/*
 * Lists gauges by name, one row each, with the Gauge stored as the row's tag so row handlers can
 * get it back. A row layout is inflated once and reused; only the name text is set on each bind.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.Gauge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportGaugesArrayAdapter extends ArrayAdapter<Gauge> {

    private Activity mContext;
    private List<Gauge> mList;


    public ReportGaugesArrayAdapter(Activity context, List<Gauge> list) {
        super(context, R.layout.list_item_car_report_gauge, list);
        mContext = context;
        mList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (!mList.isEmpty()) {
            Gauge gauge = mList.get(position);
            if (convertView == null) {
                convertView = mContext.getLayoutInflater().inflate(R.layout.list_item_car_report_gauge, parent, false);
            }
            // The name view is looked up on every bind, since no holder is kept.
            TextView gaugeName = (TextView) convertView.findViewById(R.id.gaugeName);
            gaugeName.setText(gauge.getName());

            convertView.setTag(gauge);
        }
        return convertView;
    }

    private String getGaugeDinValue(Gauge gauge){
        Boolean gaugeDinVal = gauge.getDin();
        if (gaugeDinVal == null){
            gaugeDinVal = false;
        }
        return mContext.getString(gaugeDinVal ^ gauge.getDinInvert() ? R.string.on_label : R.string.off_label);
    }


    private String prepareUpdateTime(Gauge gauge) {
        String updateTime = "―";
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM HH:mm:ss");
        Long time = gauge.getUpdateData();
        if (!(time == null)) {
            Date date = new Date(time);
            updateTime = fmt.format(date);
        }


        return updateTime;
    }
}
