/*
 * Checks that ProfilePrefs never writes a password in plain text to the default SharedPreferences,
 * yet returns it unchanged when read. Both tests save through ProfilePrefs and then inspect the
 * raw stored values, once for the list of profiles and once for the current profile. A plain-text
 * password written straight into the preferences must also read back and come out encrypted after
 * saving again. No server or login is used.
 */
package com.draralor.automap.profile;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ProfilePrefsTest {
    @Test
    public void savedProfilesKeepTheirPasswordsEncrypted() {
        ProfilePrefs.saveProfiles(Arrays.asList(new ProfileInfo("http://a", "anna", "secret-1"),
                new ProfileInfo("http://b", "boris", "secret-2")));

        // The raw string stored under "profiles", read before any decoding.
        String stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("profiles", "");
        // "secret" is part of both passwords, so this single check covers both.
        assertFalse(stored.contains("secret"));
        List<ProfileInfo> restored = ProfilePrefs.getProfiles();
        assertEquals("secret-1", restored.get(0).getPassword());
        assertEquals("boris", restored.get(1).getLogin());
        assertEquals("secret-2", restored.get(1).getPassword());
    }

    @Test
    public void theCurrentProfileKeepsItsPasswordEncrypted() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ProfilePrefs.setCurrentProfile(new ProfileInfo("http://a", "anna", "secret-1"));
        // The whole preferences map as one string, so every key is searched.
        assertFalse(prefs.getAll().toString().contains("secret"));
        assertEquals("secret-1", ProfilePrefs.getCurrentProfile().getPassword());

        // A password that an older version saved in the clear still reads back, and is encrypted when saved again.
        prefs.edit().clear().putString("server", "http://b").putString("login", "boris").putString("password", "secret-2").commit();
        ProfileInfo old = ProfilePrefs.getCurrentProfile();
        assertEquals("secret-2", old.getPassword());
        // Saving the profile read from plain text must replace it with the encrypted form.
        ProfilePrefs.setCurrentProfile(old);
        assertFalse(prefs.getAll().toString().contains("secret"));
        assertEquals("secret-2", ProfilePrefs.getCurrentProfile().getPassword());
    }
}
