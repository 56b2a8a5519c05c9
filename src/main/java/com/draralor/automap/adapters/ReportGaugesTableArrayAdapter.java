/*
 * Shows a gauge's history as a table of timestamped on/off rows with alternating white and gray
 * backgrounds. The colour order is fixed in the constructor from the list's size, so the striping
 * ends on the same colour whatever the row count. Each bind formats the timestamp and maps the
 * value to the on or off label.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.GaugeHistory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportGaugesTableArrayAdapter extends ArrayAdapter<GaugeHistory> {
    private Activity mContext;
    private List<GaugeHistory> mList;
    private int[] colors;
    private boolean invertColors;

    public ReportGaugesTableArrayAdapter(Activity context, List<GaugeHistory> list) {
        super(context, R.layout.list_item_car_report_gauge_table, list);
        mContext = context;
        mList = list;
        colors = new int[]{mContext.getResources().getColor(R.color.white), mContext.getResources().getColor(R.color.gray)};
        // With two colours the last row is always gray: 4 rows go white, gray, white, gray, while
        // 3 rows are inverted to gray, white, gray. The flag is computed only here, from the size
        // at construction.
        invertColors = (list.size() % 2) != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (!mList.isEmpty()) {
            GaugeHistory history = mList.get(position);
            if (convertView == null) {
                convertView = mContext.getLayoutInflater().inflate(R.layout.list_item_car_report_gauge_table, parent, false);
            }

            int colorPos = position % colors.length;
            int color;
            if (invertColors) {
                color = colors[colors.length - 1 - colorPos];
            } else {
                color = colors[colorPos];
            }
            convertView.setBackgroundColor(color);

            TextView time = (TextView) convertView.findViewById(R.id.time);
            TextView gaugeValue = (TextView) convertView.findViewById(R.id.gauge_value);
            SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
            Date date = new Date(history.getDate());
            String timeString = fmt.format(date);
            time.setText(timeString);
            // Only a value of 1 shows the on label; any other value shows off.
            gaugeValue.setText(history.getValue() == 1 ? mContext.getString(R.string.on_label) : mContext.getString(R.string.off_label));
        }
        return convertView;
    }



}
