/*
 * Shows tags as checkbox rows with counts of active and inactive tagged cars, and filters them by
 * name. mList keeps every tag while mFilteredList is what getCount, getItem and getView read; both
 * start as the same list and only publishResults replaces the filtered one. Row views are cached
 * in a Holder set as the row's tag, and the checkbox's checked state is set from each tag's
 * isSelected field on every bind.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagsArrayAdapter extends ArrayAdapter<Tag> {

    private static final String TAG = "TagsArrayAdapter" ;
    private Activity mContext;
    private List<Tag> mList;
    private List<Tag> mFilteredList;

    public TagsArrayAdapter(Activity context, List<Tag> list) {

        super(context, R.layout.list_item_tags, list);
        this.mContext = context;
        this.mList = list;
        this.mFilteredList = list;
    }

    @Override
    public int getCount() {
        return mFilteredList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mFilteredList.isEmpty()) {
            Tag item = mFilteredList.get(position);
            Holder holder;
            if (convertView == null) {
                convertView = mContext.getLayoutInflater().inflate(R.layout.list_item_tags, parent, false);
                holder = new Holder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxTag);
                holder.activeCarsView = (TextView) convertView.findViewById(R.id.taggedCarsActiveNumText);
                holder.unactiveCarsView = (TextView) convertView.findViewById(R.id.taggedCarsUnactiveNumText);
               convertView.setTag(holder);
            }
            else{
                holder = (Holder) convertView.getTag();
            }
            // The counts come straight from the public taggedActiveCars and taggedUnactiveCars
            // fields of the bound tag.
            holder.checkBox.setChecked(item.isSelected);
            holder.checkBox.setText(item.getName());
            holder.activeCarsView.setText(String.valueOf(item.taggedActiveCars));
            holder.unactiveCarsView.setText(String.valueOf(item.taggedUnactiveCars));
        }

        return convertView;
    }

    /**
     * Overridden together with getCount so positions refer to the filtered list; the base
     * implementation would index the full list passed to the constructor.
     */
    @Override
    public Tag getItem(int position) {
        return mFilteredList.get(position);
    }



    @Override
    public Filter getFilter() {
        // A new Filter is built per call; performFiltering runs on a worker thread and
        // publishResults on the UI thread, where it swaps the displayed list and refreshes the
        // view.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                mFilteredList = (List<Tag>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                Filter.FilterResults results = new Filter.FilterResults();
                // Case-insensitive substring match on the name, e.g. "van" keeps "Vans" and
                // "Caravan"; an empty query hands back mList itself, so the full list is restored.
                CharSequence filterSeq = charSequence.toString().toLowerCase();
                if (filterSeq.toString().isEmpty()) {
                    results.count = mList.size();
                    results.values = mList;
                } else {
                    List<Tag> tags = new ArrayList<>();
                    for (Tag c : mList) {
                        String tagName = c.getName().toLowerCase();
                        if (tagName.contains(filterSeq)) {
                            tags.add(c);
                        }
                    }
                    results.count = tags.size();
                    results.values = tags;
                }
                return results;
            }
        };
    }

    public class Holder{
        public CheckBox checkBox;
        public TextView activeCarsView;
        public TextView unactiveCarsView;
    }
}
