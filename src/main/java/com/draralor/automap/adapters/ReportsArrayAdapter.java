/*
 * Lists the available report intervals, turning each Intervals constant into a localized title
 * counted in hours or days; the interval is stored as the row's tag.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.fragments.IntervalsReportsFragment.Intervals;

import java.util.List;

public class ReportsArrayAdapter extends ArrayAdapter<Intervals> {

    /**
     * Milliseconds per hour and per day, used to turn getTimeAgo into a count.
     */
    private static final long HOURS_COEF = 3600000;
    private static final long DAYS_COEF = 86400000;
    private Activity mContext;
    private List<Intervals> mList;

    public ReportsArrayAdapter(Activity context, List<Intervals> list) {
        super(context, R.layout.list_item_report_times, list);
        mContext = context;
        mList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Intervals interval = mList.get(position);
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.list_item_report_times, parent, false);
        }

        TextView timeName = (TextView) convertView.findViewById(R.id.timeName);

        timeName.setText(makeTitle(interval));

        convertView.setTag(interval);


        return convertView;
    }

    private String makeTitle(Intervals interval) {

        String title = "";
        // Intervals not aligned to midnight are titled in whole hours, e.g. 10800000 ms gives 3
        // with the matching plural form; integer division drops any remainder.
        if (!interval.getToMidnight()){
           int hours = (int) (interval.getTimeAgo() / HOURS_COEF);
            title = mContext.getResources().getQuantityString(R.plurals.last_plural_hours, hours, hours);
        }
        else{
            // LAST_DAY has its own string; other midnight-aligned intervals are counted in days,
            // e.g. 604800000 ms gives 7.
            if(interval == Intervals.LAST_DAY) {
                title = mContext.getString(R.string.last_day);
            }
            else {
                int days = (int) (interval.getTimeAgo() / DAYS_COEF);
                title = mContext.getResources().getQuantityString(R.plurals.last_plural_days, days, days);
            }

        }
        return title;
    }
}
