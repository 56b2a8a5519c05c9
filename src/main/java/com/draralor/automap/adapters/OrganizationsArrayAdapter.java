/*
 * Shows organizations as checkbox rows with id, active and total counts and a colour swatch,
 * supports filtering by name, and pushes selection changes into the shared Groups store. Two lists
 * are kept: mList holds every organization and drives selection checks and filtering, while
 * mFilteredList is what getCount, getItem and getView read and is replaced by the filter. Ticking
 * a row sets that organization's state, selects or clears its groups, asks the hosting activity to
 * refresh map statistics and then tells the registered CheckBoxListListener whether all
 * organizations are now selected. toggleCheckBoxes applies the same change to every organization
 * and group at once.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.enums.State;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.FragmentsCallbacks;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.Groups;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

public class OrganizationsArrayAdapter extends ArrayAdapter<Organization> {

    private static final String LOG_TAG = "OrganizationsArray";
    private Activity mContext;
    private List<Organization> mList;
    private List<Organization> mFilteredList;
    private CheckBoxListListener mListener;
    /**
     * Swatch edge and text padding in pixels, rescaled in the constructor from
     * Prefs.getScreenSize.
     */
    private int mShapeSize = 12;
    private int mShapePadding = 16;

    public OrganizationsArrayAdapter(Activity context, List<Organization> list) {
        super(context, R.layout.list_item_organizations, list);
        this.mContext = context;
        this.mList = list;
        this.mFilteredList = list;
        int currentScreen = Prefs.getScreenSize();
        // A size value of 2 gives round(12 * 1.5) = 18; other values scale linearly, e.g. 3 gives
        // 12 * 3 / 2 = 18 and 4 gives 24. Padding is 8 per unit, so 2 gives 16.
        if (currentScreen == 2){
            mShapeSize = (int) Math.round(mShapeSize*1.5);
        }else{
            mShapeSize = (mShapeSize * currentScreen) / 2;
        }
        mShapePadding = ((mShapePadding/2 )* currentScreen);


    }


    @Override
    public int getCount() {
        return mFilteredList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mFilteredList.isEmpty()) {
            Organization curOrg = mFilteredList.get(position);
            if (convertView == null) {
                convertView = mContext.getLayoutInflater().inflate(R.layout.list_item_organizations, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.orgId = (TextView) convertView.findViewById(R.id.textOrgId);
                viewHolder.active = (TextView) convertView.findViewById(R.id.textActive);
                viewHolder.total = (TextView) convertView.findViewById(R.id.textTotal);
                viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkBoxOrgName);
                viewHolder.checkbox.setButtonDrawable(R.drawable.checkbox_item_background);
                viewHolder.checkbox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                convertView.setTag(viewHolder);
                // The checkbox tag holds the bound Organization, which the change listener reads
                // to know which organization was toggled; it is refreshed on recycled rows too.
                viewHolder.checkbox.setTag(curOrg);
            } else {
                ((ViewHolder) convertView.getTag()).checkbox.setTag(curOrg);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.orgId.setText(curOrg.getId().toString());
            holder.active.setText(String.valueOf(curOrg.getActive()));
            holder.total.setText(String.valueOf(curOrg.getTotal()));
            // The listener is detached while the stored state is pushed into the checkbox, so
            // binding a row does not fire onCheckedChanged and rewrite the organization and its
            // groups; it is restored afterwards.
            holder.checkbox.setOnCheckedChangeListener(null);
            // Both SELECTED_ALL and SELECTED_NOT_ALL show as checked; the partial state is marked
            // only by the third-state button drawable.
            holder.checkbox.setChecked(curOrg.getSelected() != State.NOT_SELECTED);
            if (curOrg.getSelected() == State.SELECTED_NOT_ALL) {
                holder.checkbox.setButtonDrawable(R.drawable.ic_checkbox_third_state);
            } else {
                holder.checkbox.setButtonDrawable(R.drawable.checkbox_item_background);
            }
            holder.checkbox.setOnCheckedChangeListener(mOnCheckedChangeListener);
            holder.checkbox.setText(curOrg.getName());

            Drawable shape = mContext.getResources().getDrawable(R.drawable.shape);
            // The mask drops the alpha byte, so the parsed colour is always opaque; a colour of
            // 0x80FF0000 becomes "#FF0000".
            String strColor = String.format("#%06X", (0xFFFFFF & curOrg.getColor()));
            if (shape != null) {
                shape.setColorFilter(Color.parseColor(strColor), PorterDuff.Mode.SRC_ATOP);
                shape.setBounds(0, 0, mShapeSize, mShapeSize);
                holder.checkbox.setCompoundDrawables(shape, null, null, null);
            }
            holder.checkbox.setCompoundDrawablePadding(mShapePadding);
        }
        return convertView;
    }

    @Override
    public Organization getItem(int position) {
        return mFilteredList.get(position);
    }

    /**
     * Selects or clears every organization in the full list, not just the filtered ones, sets all
     * groups in the store to match, then notifies the listener with the same flag.
     */
    public void toggleCheckBoxes(boolean isChecked) {

        for (Organization o : mList) {
            o.setSelected(isChecked ? State.SELECTED_ALL : State.NOT_SELECTED);
        }
        toggleAllGroups(isChecked);
        callListeners(isChecked);
    }

    // изменение состояния всех групп всех организаций
    private void toggleAllGroups(boolean isSelected) {
        Groups groups = (Groups) StoreManager.getInstance().getStore(Stores.GROUPS);
        List<Group> groupsList = groups.getAll();
        for (Group g : groupsList){
            g.setSelected(isSelected);
        }

    }

    // изменение состояния всех групп одной организации
    private void toggleGroupsByOrgId(Long orgId, boolean isSelected) {
        Groups groups = (Groups) StoreManager.getInstance().getStore(Stores.GROUPS);
        List<Group> grouplist = groups.getGroupsByOrgId(orgId);
        for (Group g : grouplist){
            g.setSelected(isSelected);
        }
    }


    /**
     * Runs on a user tap and on any programmatic change made while it is attached. It restores the
     * normal button drawable, because a tap turns a partial selection into all or none, then
     * updates the organization, its groups, the host's map statistics and finally the all-selected
     * state.
     */
    private CheckBox.OnCheckedChangeListener mOnCheckedChangeListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            buttonView.setButtonDrawable(R.drawable.checkbox_item_background);
            Organization org = (Organization) buttonView.getTag();
            org.setSelected(isChecked ? State.SELECTED_ALL : State.NOT_SELECTED);
            toggleGroupsByOrgId(org.getId(), isChecked);
            ((FragmentsCallbacks) mContext).updateMapStatistics();
            checkAllOrgsSelected();
        }
    };


    public void setCheckBoxListListeners(CheckBoxListListener checkBoxListListener) {
        mListener = checkBoxListListener;
    }

    public void removeCheckBoxListListeners() {
        mListener = null;
    }


    private class ViewHolder {
        TextView active;
        TextView total;
        CheckBox checkbox;
        TextView orgId;
    }

    //TODO определить правильно ли работаю фильтр
    private void checkAllOrgsSelected() {
        for (Organization o : mList) {
            if (o.getSelected() == State.NOT_SELECTED) {
                callListeners(false);
                return;
            }
        }
        callListeners(true);
    }

    private void callListeners(boolean isChecked) {
        if (mListener != null) {
            if (isChecked) {
                mListener.onCheckedAll();
            } else {
                mListener.onCheck();
            }
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                mFilteredList = (List<Organization>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                Filter.FilterResults results = new Filter.FilterResults();
                // Matching is a case-insensitive substring test on the name, so "auto" matches "My
                // Auto Park". An empty query returns mList itself, which restores the full list.
                CharSequence filterSeq = charSequence.toString().toLowerCase();
                if (filterSeq.toString().isEmpty()) {
                    results.count = mList.size();
                    results.values = mList;
                } else {
                    List<Organization> org = new ArrayList<>();
                    for (Organization o : mList) {
                        String orgName = o.getName().toLowerCase();
                        if (orgName.contains(filterSeq)) {
                            org.add(o);
                        }
                    }
                    results.count = org.size();
                    results.values = org;
                }
                return results;
            }
        };
    }
}
