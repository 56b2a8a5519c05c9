package com.draralor.automap;

/**
 * Result of User.login, always delivered on the UI thread.
 */
public interface LoginListener {
    void onSuccess();

    void onFailure();
}
