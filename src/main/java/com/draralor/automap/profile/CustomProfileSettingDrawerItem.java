/*
 * Profile-setting drawer item whose only change from the library class is inflating the app's
 * custom account-settings row layout.
 */
package com.draralor.automap.profile;

import android.support.annotation.LayoutRes;

import com.draralor.automap.R;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;

public class CustomProfileSettingDrawerItem extends ProfileSettingDrawerItem {
    @Override
    @LayoutRes
    public int getLayoutRes() {
        return R.layout.list_item_account_settings_custom;
    }
}
