package com.draralor.automap.adapters;

/**
 * Told by a checkbox list whether, after a change, every item is checked or not.
 */
public interface CheckBoxListListener {
    void onCheckedAll();

    void onCheck();
}
