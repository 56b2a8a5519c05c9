/*
 * Binds groups to checkbox rows showing the id and the active and total counts, and reports
 * selection changes to a listener supplied by the caller. A ViewHolder cached in the row's tag
 * avoids repeated view lookups. The checkbox's own tag carries the Group now shown, so the
 * listener can tell which group changed. Tapping anywhere on the row toggles the checkbox.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.storeModels.Group;

import java.util.List;

public class GroupsArrayAdapter extends ArrayAdapter<Group> {
    private static final String LOG_TAG = "GroupsArrayAdapter";
    private Activity mContext;
    private List<Group> mList;
    private CompoundButton.OnCheckedChangeListener mItemsListener;

    public GroupsArrayAdapter(Activity context, List<Group> result, CompoundButton.OnCheckedChangeListener itemsListener) {
        super(context, R.layout.list_item_groups, result);
        this.mContext = context;
        this.mList = result;
        this.mItemsListener = itemsListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View customView = convertView;
        if (customView == null) {
            customView = mContext.getLayoutInflater().inflate(R.layout.list_item_groups, parent, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.relativeLayout = (RelativeLayout) customView.findViewById(R.id.relativeLayotGroupsItem);
            viewHolder.groupId = (TextView) customView.findViewById(R.id.textGroupId);
            viewHolder.active = (TextView) customView.findViewById(R.id.textActive);
            viewHolder.total = (TextView) customView.findViewById(R.id.textTotal);
            viewHolder.checkbox = (CheckBox) customView.findViewById(R.id.checkBoxGroupName);
            viewHolder.checkbox.setOnCheckedChangeListener(mItemsListener);
            viewHolder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // toggle fires mItemsListener just as a direct tap on the box would.
                    viewHolder.checkbox.toggle();
                }
            });
            customView.setTag(viewHolder);
            // The tag is set on both paths because a recycled row's checkbox must point at the
            // group now bound, not the one it showed before.
            viewHolder.checkbox.setTag(mList.get(position));
        } else {
            ((ViewHolder) customView.getTag()).checkbox.setTag(mList.get(position));
        }
        ViewHolder holder = (ViewHolder) customView.getTag();
        holder.groupId.setText(mList.get(position).getId().toString());
        holder.active.setText(String.valueOf(mList.get(position).getActive()));
        holder.total.setText(String.valueOf(mList.get(position).getTotal()));
        // Detaching the listener before setChecked keeps the restored state of a recycled row from
        // being reported as a user change; the listener is attached again right after.
        holder.checkbox.setOnCheckedChangeListener(null);
        // The adapter only reads isSelected and never writes the selection back to the Group
        // itself.
        holder.checkbox.setChecked(mList.get(position).isSelected());

        holder.checkbox.setOnCheckedChangeListener(this.mItemsListener);
        holder.checkbox.setText(mList.get(position).getName());

        return customView;
    }

    static class ViewHolder {
        RelativeLayout relativeLayout;
        TextView groupId;
        CheckBox checkbox;
        TextView active;
        TextView total;
    }
}
