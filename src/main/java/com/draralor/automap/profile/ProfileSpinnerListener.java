package com.draralor.automap.profile;

/**
 * Told when the delete button of a saved profile's row is pressed.
 */
public interface ProfileSpinnerListener {
    void onDelete(ProfileInfo info);
}
