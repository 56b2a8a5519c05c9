/*
 * Keeps one long per icon key in the private "carIcons" shared preferences, named by the key's
 * decimal string. A key that is missing reads as 0. Writes go through apply(), which commits in
 * the background.
 */
package com.draralor.automap.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CarIconsPrefs {

    private static final String PREFS_FILE = "carIcons";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public static long getDateUpdate(Context context, long key) {
        return getPrefs(context).getLong(String.valueOf(key), 0);
    }

    public static void setDateUpdate(Context context, long key, Long dateUpdate) {
        getPrefs(context).edit().putLong(String.valueOf(key), dateUpdate).apply();
    }

}
