/*
 * Primary drawer item that keeps the library's behaviour but inflates the app's own navigation row
 * layout.
 */
package com.draralor.automap.profile;

import android.support.annotation.LayoutRes;

import com.draralor.automap.R;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

public class CustomPrimaryDrawerItem extends PrimaryDrawerItem {
    @Override
    @LayoutRes
    public int getLayoutRes() {
        return R.layout.list_item_navigation;
    }
}
