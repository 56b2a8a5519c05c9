/*
 * Lists report events, each row showing the event's info text and its start time. Items are
 * MarkerWrapper objects whose related object must be a ReportActivity.ReportEvent, and the wrapper
 * itself is stored as the row's tag so row handlers can reach the marker. Views are looked up on
 * every bind rather than cached.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.activities.ReportActivity;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportEventsArrayAdapter extends ArrayAdapter<MarkerWrapper> {

    private Activity mContext;
    private List<MarkerWrapper> mList;

    public ReportEventsArrayAdapter(Activity context, List<MarkerWrapper> list) {
        super(context, R.layout.list_item_car_report_event, list);
        mContext = context;
        mList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.list_item_car_report_event, parent, false);
        }

        TextView eventName = (TextView) convertView.findViewById(R.id.eventName);
        TextView startTime = (TextView) convertView.findViewById(R.id.startTime);

        ReportActivity.ReportEvent event = (ReportActivity.ReportEvent) mList.get(position).getRelatedObject();

        eventName.setText(event.getInfo());
        startTime.setText(prepareStartTime(event));
        convertView.setTag(mList.get(position));


        return convertView;
    }

    private String prepareStartTime(ReportActivity.ReportEvent event) {
        // The pattern omits the year; event.getDate() is read as epoch milliseconds, so an event
        // on 5 March at 14:07:09 shows as "05.03 14:07:09".
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM HH:mm:ss");
        Date date = new Date(event.getDate());
        return fmt.format(date);
    }
}
