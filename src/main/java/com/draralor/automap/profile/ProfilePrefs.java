/*
 * Persists profiles in the app's default SharedPreferences through static methods. The current
 * profile is kept as separate keys, and the saved-profile list is kept as one JSON array string
 * under "profiles". Passwords pass through Crypto.encrypt before they are written and
 * Crypto.decrypt when read back. setContext must be called before any other method, since each one
 * reads mContext. List edits are read-modify-write: addProfile and removeProfile load the whole
 * list with getProfiles, change it in memory and write all of it back with saveProfiles.
 */
package com.draralor.automap.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.utils.Crypto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePrefs {
    private static final String LOG_TAG = "ProfilePrefs";

    private static Context mContext;
    /**
     * Set only when setCurrentProfile receives a non-null profile; it stays "" until then.
     */
    public static String CURRENT_SERVER = "";

    private static final String sPrefName = "profiles";
    private static final String sPrefLogin = "login";
    private static final String sPrefPassword = "password";
    // The current profile's password, encrypted as in the saved list. "password" holds it in the
    // clear only where an older version wrote it.
    private static final String sPrefEncryptedPassword = "encrypted_password";
    private static final String sPrefServer = "server";
    private static final String sPrefFio = "fio";
    private static final String sPrefBBox="bbox";

    public static void setContext(Context context) {
        mContext = context;
    }

    public static ProfileInfo getCurrentProfile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The password comes from the encrypted key when present, otherwise from the plain
        // "password" key, and is null if neither exists. The other fields default to "" when
        // missing.
        return new ProfileInfo(prefs.getString(sPrefServer, ""),
                prefs.getString(sPrefLogin, ""),
                prefs.contains(sPrefEncryptedPassword)
                        ? Crypto.decrypt(mContext, prefs.getString(sPrefEncryptedPassword, null))
                        : prefs.getString(sPrefPassword, null),
                prefs.getString(sPrefFio, ""),
                prefs.getString(sPrefBBox,""));

    }

    public static void setCurrentProfile(ProfileInfo info) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();

        // A null profile removes all six current-profile keys, both password keys included.
        if (info == null) {
            editor.remove(sPrefServer);
            editor.remove(sPrefLogin);
            editor.remove(sPrefPassword);
            editor.remove(sPrefEncryptedPassword);
            editor.remove(sPrefFio);
            editor.remove(sPrefBBox);
        } else {
            editor.putString(sPrefServer, info.getServer());
            editor.putString(sPrefLogin, info.getLogin());
            // Dropping the plain key keeps a clear-text copy from an earlier write from surviving
            // next to the encrypted one.
            editor.remove(sPrefPassword);
            editor.putString(sPrefEncryptedPassword, Crypto.encrypt(mContext, info.getPassword()));
            editor.putString(sPrefFio, info.getFio());
            editor.putString(sPrefBBox,info.getBoundingBox());
            CURRENT_SERVER = info.getServer();
        }
        // commit writes synchronously, so a getCurrentProfile call after this sees the new values.
        editor.commit();
    }

    public static List<ProfileInfo> getProfiles() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        List<ProfileInfo> profiles = new ArrayList<ProfileInfo>();
        try {
            // When no list has been saved yet, "[]" yields an empty result instead of an error.
            JSONArray arr = new JSONArray(prefs.getString(sPrefName, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                try {
                    // getString throws JSONException when an entry lacks password, server or
                    // login. mFio and bounding box use optString, so entries without them load
                    // with "".
                    String pass = Crypto.decrypt(mContext, obj.getString(sPrefPassword));
                    profiles.add(new ProfileInfo(
                            obj.getString(sPrefServer),
                            obj.getString(sPrefLogin),
                            pass,
                            obj.optString(sPrefFio,""),
                            obj.optString(sPrefBBox,"")
                    ));
                } catch (Exception e) {
                    // password is left out of the log
                    Crashlytics.log("Login data: " + obj.optString(sPrefServer) + " " + obj.optString(sPrefLogin));
                    // A JSONException reaches the outer catch, which returns the profiles read
                    // before the bad entry and drops the rest. Any unchecked exception propagates
                    // to the caller instead.
                    throw e;
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        return profiles;
    }

    public static void saveProfiles(List<ProfileInfo> profiles) {
        JSONArray arr = new JSONArray();
        // An entry whose put fails is logged and skipped; the remaining profiles are still saved.
        for (ProfileInfo info : profiles) {
            try {
                JSONObject obj = new JSONObject();
                obj.put(sPrefLogin, info.getLogin());
                obj.put(sPrefServer, info.getServer());
                obj.put(sPrefPassword, Crypto.encrypt(mContext, info.getPassword()));
                obj.put(sPrefFio, info.getFio());
                obj.put(sPrefBBox, info.getBoundingBox());
                arr.put(obj);
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // Replaces the whole stored array, so the list passed in becomes the complete saved set.
        editor.putString(sPrefName, arr.toString());
        editor.commit();
    }

    public static boolean addProfile(ProfileInfo info) {
        List<ProfileInfo> profiles = getProfiles();
        boolean result = false;
        // contains uses equals, that is login plus server. A profile already saved under that pair
        // is not added, its stored password is not updated, and false is returned.
        if (!profiles.contains(info)) {
            profiles.add(info);
            saveProfiles(profiles);
            result = true;
        }
        return result;
    }

    public static void removeProfile(ProfileInfo info) {
        List<ProfileInfo> profiles = getProfiles();
        // Removes the first saved entry with the same login and server, whatever its password; if
        // none matches, the list is rewritten unchanged.
        profiles.remove(info);
        saveProfiles(profiles);
    }

    public static void clear() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Clears every key in the default preferences file, including the current profile and the
        // saved list, not only keys written here.
        prefs.edit().clear().commit();
    }
}
