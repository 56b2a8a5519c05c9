/*
 * Binds each GroupLayers entry to a list row showing its id, name, how many of its layers are
 * selected and how many layers it holds. getView inflates a row once, caches its four TextViews in
 * a ViewHolder stored as the row's tag, and on every bind refreshes the texts and re-tags the name
 * view with the current item, so a recycled row never keeps a previous item. checkSelectedLayers
 * supplies the selected count by scanning the group again on each bind.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.layers.GroupLayer;
import com.draralor.automap.models.storeModels.GroupLayers;

import java.util.List;

public class LayersGroupsArrayAdapter extends ArrayAdapter<GroupLayers> {

    private Activity mContext;
    private List<GroupLayers> mList;


    public LayersGroupsArrayAdapter(Activity context, List<GroupLayers> list) {
        super(context, R.layout.list_item_groups_layers, list);
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupLayers curGroupLayers = getItem(position);
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.list_item_groups_layers, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.layerId = (TextView) convertView.findViewById(R.id.textLayerId);
            viewHolder.active = (TextView) convertView.findViewById(R.id.textActive);
            viewHolder.total = (TextView) convertView.findViewById(R.id.textTotal);
            viewHolder.layerName = (TextView) convertView.findViewById(R.id.layerName);
            convertView.setTag(viewHolder);
            // The name view carries the bound GroupLayers in its tag, set on both the new-row and
            // recycled-row paths, so code holding that view can recover the item.
            viewHolder.layerName.setTag(curGroupLayers);
        } else {
            ((ViewHolder) convertView.getTag()).layerName.setTag(curGroupLayers);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.layerId.setText(curGroupLayers.getId().toString());
        int selectedLayers = checkSelectedLayers(curGroupLayers);
        holder.active.setText(String.valueOf(selectedLayers));
        holder.total.setText(String.valueOf(curGroupLayers.getGroupLayers().size()));
        holder.layerName.setText(curGroupLayers.getName());


        return convertView;
    }

    /**
     * Counts the entries whose layer reports isSelected; a group of five layers with two selected
     * shows 2 next to a total of 5, and an empty group gives 0.
     */
    private int checkSelectedLayers(GroupLayers groupLayers) {
        int selectedCount = 0;
        for (GroupLayer gl : groupLayers.getGroupLayers()) {
            if (gl.getLayer().isSelected()) {
                selectedCount++;
            }
        }
        return selectedCount;
    }


    private class ViewHolder {
        TextView active;
        TextView total;
        TextView layerName;
        TextView layerId;
    }

}
