/*
 * Binds ProfileInfo entries to rows showing a title built from the login and optional full name,
 * the server below it, and an optional delete button. Rows are recycled through a ListHolder tag
 * that also remembers the bound profile; a click on the delete button forwards that profile to the
 * ProfileSpinnerListener set by setOnDeleteListener, if one is set.
 */
package com.draralor.automap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfileSpinnerListener;

import java.util.List;

public class ProfileListAdapter extends ArrayAdapter<ProfileInfo> {

    private ProfileSpinnerListener mListener;

    public ProfileListAdapter(Context context, List<ProfileInfo> list) {
        // Resource id 0 is passed because getView inflates list_item_profile itself.
        super(context, 0, list);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListHolder holder;
        if (convertView == null) {
            convertView = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_profile, parent, false);
            holder = new ListHolder();
            RelativeLayout holderBtn = (RelativeLayout) convertView.findViewById(R.id.btnDelete);
            // The layout may lack btnDelete; button then stays null and no delete handler is
            // attached.
            if (holderBtn != null){
                holder.button = holderBtn;
            }
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.textView = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = ((ListHolder) convertView.getTag());
        }
        ListHolder finalHolder = holder;
        ProfileInfo profile = getItem(position);
        // info is rewritten on each bind, and the click handler reads it through finalHolder at
        // click time, so a recycled row deletes the profile it currently shows.
        holder.info = profile;
        String name = profile.getLogin();
        // A non-empty full name is appended in parentheses, e.g. "user (Full Name)"; otherwise the
        // login stands alone.
        if (!profile.getFio().isEmpty()) {
            name += " ("+profile.getFio()+")";
        }
        holder.titleView.setText(name);
        holder.textView.setText(profile.getServer());
        if (holder.button != null){
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onDelete(finalHolder.info);
                    }
                }
            });
        }
        return convertView;
    }

    public void setOnDeleteListener(ProfileSpinnerListener profileSpinnerListener) {
        mListener = profileSpinnerListener;
    }

    static class ListHolder {
        TextView titleView;
        TextView textView;
        RelativeLayout button;
        ProfileInfo info;
    }
}
