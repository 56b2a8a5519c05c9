/*
 * Shows each parameter value's name as one row of list_item_jreport_param_values, with the row
 * count taken from the list it was given.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.reports.JReportParameterValue;

import java.util.List;

public class JReportsParamValuesAdapter extends ArrayAdapter<JReportParameterValue> {

    private Activity mContext;
    private List<JReportParameterValue> mList;

    public JReportsParamValuesAdapter(Activity activity, List<JReportParameterValue> result) {
        super(activity, R.layout.list_item_jreport_param_values, result);

        this.mContext = activity;
        // The caller's list is kept by reference, so items added to it show up once
        // notifyDataSetChanged runs, and getCount follows its size.
        this.mList = result;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View customView = convertView;
        JReportParameterValue value = mList.get(position);

        if (customView == null) {
            // A row is inflated only when no recycled row is offered; a recycled row just has its
            // text replaced.
            customView = mContext.getLayoutInflater().inflate(R.layout.list_item_jreport_param_values, parent, false);
        }

        TextView textView = (TextView) customView.findViewById(R.id.report_value_tv);
        textView.setText(value.getName());

        return customView;
    }
}
