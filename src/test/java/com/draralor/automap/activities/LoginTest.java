/*
 * Drives the login screen through AppDriver. A successful sign-in opens the main screen and stores
 * the profile, the password and the token. An empty or wrong password shows a toast and leaves the
 * current login empty. The eye button toggles the password's input type. Servers start before each
 * test and stop after it.
 */
package com.draralor.automap.activities;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    @Test
    public void logsInAndSavesTheProfileAndToken() throws Exception {
        Activity screen = AppDriver.loginScreen();
        // The address is padded with spaces and ends in a slash; the apiUrl assertion below
        // expects the screen to have rewritten it to AppDriver.SERVER by the time the login
        // succeeded.
        AppDriver.signIn(screen, " " + AppDriver.HOST + "/ ", "demo", "demo");
        AppDriver.waitFor(() -> AppDriver.started(screen) != null);
        assertEquals(MainActivity.class.getName(), AppDriver.started(screen).getComponent().getClassName());
        assertEquals(AppDriver.SERVER, ((EditText) screen.findViewById(R.id.apiUrl)).getText().toString());
        assertEquals(new ProfileInfo(AppDriver.SERVER, "demo", "demo"), ProfilePrefs.getCurrentProfile());
        assertEquals("demo", ProfilePrefs.getProfiles().get(0).getPassword());
        // Only the refreshToken part of the stored token is pinned; the rest of it is not checked.
        assertTrue(Prefs.getToken().contains("refreshToken"));
    }

    @Test
    public void tellsAWrongPasswordAndEmptyFields() throws Exception {
        Activity screen = AppDriver.loginScreen();
        AppDriver.signIn(screen, AppDriver.SERVER, "demo", "");
        // No wait here: the empty password is rejected before any request, so its toast is already
        // the latest one.
        assertEquals(screen.getString(R.string.user_enter_password), ShadowToast.getTextOfLatestToast());

        AppDriver.signIn(screen, AppDriver.SERVER, "demo", "wrong");
        AppDriver.waitFor(() -> screen.getString(R.string.user_wrong_login_or_password).equals(ShadowToast.getTextOfLatestToast()));
        // A null started intent shows that the failed login kept the user on this screen; the
        // empty current login shows that nothing was saved.
        assertNull(AppDriver.started(screen));
        assertEquals("", ProfilePrefs.getCurrentProfile().getLogin());
    }

    @Test
    public void showsAndHidesThePassword() throws Exception {
        Activity screen = AppDriver.loginScreen();
        EditText password = screen.findViewById(R.id.password);
        screen.findViewById(R.id.btnShowPassword).performClick();
        // Shown means a plain TYPE_CLASS_TEXT input; after the second click any other type passes,
        // whatever the masked type is exactly.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        screen.findViewById(R.id.btnShowPassword).performClick();
        assertFalse(password.getInputType() == InputType.TYPE_CLASS_TEXT);
    }
}
