/*
 * Shows cars as rows titled with the name and the number in parentheses, each with a circle
 * drawable for active or inactive state, and filters them by text. The constructor scales the
 * circle size and padding from Prefs.getScreenSize. getCount and getView read mFilteredList, which
 * the Filter replaces with a subset of the untouched mOriginList before notifying the list.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

public class CarsArrayAdapter extends ArrayAdapter<Car> {
    private static final String TAG = "CarsArrayAdapter";
    private Activity mActivity;
    /**
     * The filter always searches this list, so a narrower query never compounds on an earlier
     * result.
     */
    private List<Car> mOriginList;
    /**
     * Starts as the same object as mOriginList.
     */
    private List<Car> mFilteredList;
    private int mShapeSize = 12;
    private int mShapePadding = 16;

    public CarsArrayAdapter(Activity activity, List<Car> result) {
        super(activity, R.layout.list_item_cars, result);
        this.mActivity = activity;
        this.mOriginList = result;
        this.mFilteredList = this.mOriginList;

        int screenSize = Prefs.getScreenSize();
        // A size of 2 gives round(1.5 × 12) = 18. Other values use integer arithmetic, e.g. 3
        // gives 18 and 4 gives 24. The base 12 is read before the field is overwritten.
        this.mShapeSize = (screenSize == 2) ? (int) Math.round(1.5*mShapeSize) : screenSize * mShapeSize / 2;

        // Same scaling from a base of 16, e.g. 2 gives 16 and 3 gives 24.
        mShapePadding = screenSize * mShapePadding / 2;
    }

    @Override
    public int getCount() {
        return mFilteredList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View customView = convertView;
        if ( !mFilteredList.isEmpty() ) {
            Car car = mFilteredList.get(position);
            if (customView == null) {
                customView = mActivity.getLayoutInflater().inflate(R.layout.list_item_cars, parent, false);
            }

            TextView carNameView = (TextView) customView.findViewById(R.id.carName);
            carNameView.setText(getCarTitle(car));
            // The row's tag holds the car's id, not the Car object.
            customView.setTag(car.getId());
            renderCarStateCircle(car.getActiveState(), carNameView);
        }
        return customView;
    }

    private void renderCarStateCircle(int activeState, TextView view) {
        Drawable drawable;
        Resources res = mActivity.getResources();

        // Only the value 1 counts as active; any other value draws the inactive circle.
        if ( activeState == 1 ) {
            drawable = res.getDrawable(R.drawable.circle_active_car);
        } else {
            drawable = res.getDrawable(R.drawable.circle_inactive_car);
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, this.mShapeSize, this.mShapeSize);
            view.setCompoundDrawables(drawable, null, null, null);
        }
        view.setPadding(this.mShapePadding, 0, 0, 0);
        view.setCompoundDrawablePadding(this.mShapePadding);
    }

    private String getCarTitle(Car car) {
        return car.getName() + "(" + car.getCarNo() + ")";
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mFilteredList = (List<Car>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                List<Car> filteredArrayNames = new ArrayList<Car>();

                // Both the query and the titles are lower-cased, so matching ignores case, e.g.
                // "ab" matches "AB(12)".
                constraint = constraint.toString().toLowerCase();
                if ( constraint.toString().isEmpty() ){
                    results.count = mOriginList.size();
                    // An empty query publishes the original list object itself, restoring every
                    // row.
                    results.values = mOriginList;
                } else {
                    // match by title or GLONASS id
                    for (Car car : mOriginList) {
                        // Uses getCarTitle so the searched text is exactly what the row shows.
                        String carTitle = getCarTitle(car);

                        carTitle = carTitle.toLowerCase();
                        String glonassId = car.getGlonassId().toString().toLowerCase();

                        if (carTitle.contains(constraint) || glonassId.contains(constraint)) {
                            filteredArrayNames.add(car);
                        }
                    }
                    results.count = filteredArrayNames.size();
                    results.values = filteredArrayNames;
                }

                return results;
            }
        };
    }

    public void setCarList(List<Car> carsArray) {
        // Any earlier filter result is dropped, and this method does not call notifyDataSetChanged
        // itself.
        mOriginList = carsArray;
        mFilteredList = mOriginList;
    }

}
