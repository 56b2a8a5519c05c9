/*
 * Profile row of the drawer's account list, drawn with its own layout; bindView fills the standard
 * profile fields, then wires the remove button to the listener given at construction, which
 * receives this item.
 */
package com.draralor.automap.profile;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.draralor.automap.R;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/**
 * Profile entry of the account header list, with a button that asks to remove the profile.
 */
public class CustomProfileDrawerItem extends ProfileDrawerItem {
    private OnRemoveListener mOnRemoveListener;

    public CustomProfileDrawerItem(OnRemoveListener onRemoveListener) {
        mOnRemoveListener = onRemoveListener;
    }

    @Override
    @LayoutRes
    public int getLayoutRes() {
        // The layout must hold a view with id btnRemoveProfile, because bindView looks it up.
        return R.layout.list_item_profile_drawer;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
        super.bindView(holder);
        holder.itemView.findViewById(R.id.btnRemoveProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the item itself lets one listener serve many rows and tell which profile
                // to remove.
                mOnRemoveListener.onRemove(CustomProfileDrawerItem.this);
            }
        });
    }

    public interface OnRemoveListener {
        void onRemove(IDrawerItem drawerItem);
    }
}
