/*
 * Shows report names and filters them by case-insensitive substring. The Filter replaces
 * mFilteredList with matches from the unchanged mList. getCount, getView and getItem all read
 * mFilteredList, so positions from clicks map to the filtered reports.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.reports.Report;

import java.util.ArrayList;
import java.util.List;

public class JReportsArrayAdapter extends ArrayAdapter<Report> {
    private Activity mContext;
    private List<Report> mList;
    private List<Report> mFilteredList;

    public JReportsArrayAdapter(Activity activity, List<Report> result) {
        super(activity, R.layout.list_item_jreports, result);

        this.mContext = activity;
        this.mList = result;
        // Same object as mList until the first filter result is published.
        this.mFilteredList = this.mList;
    }

    @Override
    public int getCount() {
        return mFilteredList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View customView = convertView;

        if ( !mFilteredList.isEmpty() ) {
            Report report = mFilteredList.get(position);

            if (customView == null) {
                customView = mContext.getLayoutInflater().inflate(R.layout.list_item_jreports, parent, false);
            }

            TextView textView = (TextView) customView.findViewById(R.id.textCommonReport);
            textView.setText(report.getName());
        }

        return customView;
    }

    @Override
    public Report getItem(int position) {
        // ArrayAdapter's own getItem reads the list passed to super. Without this override, a
        // click at position 0 after filtering could return an unfiltered report instead of the
        // first match.
        return mFilteredList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs after performFiltering; notifyDataSetChanged makes the list query getCount
                // again and redraw.
                mFilteredList = (List<Report>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                constraint = constraint.toString().toLowerCase();
                // An empty query restores the full mList object.
                if ( constraint.toString().isEmpty() ){
                    results.count = mList.size();
                    results.values = mList;
                } else {
                    List<Report> FilteredArrayNames = new ArrayList<Report>();

                    for (Report report : mList) {
                        String reportName = report.getName();
                        reportName = reportName.toLowerCase();

                        // Both sides are lower-case here, e.g. the query "FU" becomes "fu" and
                        // matches "Fuel report".
                        if (reportName.contains(constraint)) {
                            FilteredArrayNames.add(report);
                        }
                    }
                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;
                }
                return results;
            }
        };
    }
}
