/*
 * Supplies a fixed four-entry menu to a list: each row inflates list_item_car_menu and shows the
 * string resource at that position in mList. getCount is tied to the array length, so adding or
 * removing a resource ID in mList changes the menu with no other edits.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;

public class CarMenuAdapter extends ArrayAdapter {
    /**
     * Holds string resource IDs, not text; getView resolves each one through the activity when the
     * row is bound.
     */
    private static final Integer[] mList = new Integer[] {
            R.string.title_car_gauges,
            R.string.title_car_event,
            R.string.car_reports_label,
            R.string.title_car_note
    };
    private Activity mContext;

    public CarMenuAdapter(Activity context) {
        super(context, R.layout.list_item_car_menu, mList);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mList.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View customView = convertView;
        if (customView == null) {
            customView = mContext.getLayoutInflater().inflate(R.layout.list_item_car_menu, parent, false);
        }

        TextView menuItem = (TextView)customView.findViewById(R.id.carMenuLabel);
        menuItem.setText(mContext.getString(mList[position]));

        return customView;
    }
}
