package com.draralor.automap.fragments;

/**
 * Told when the user cancels a ProgressDialogFragment.
 */
public interface DialogFragmentListener {
    void onCancel();
}
