/*
 * Tests of the token the app keeps. Each test logs in as demo and then breaks one condition.
 * Expired tokens must be renewed through the refresh token. A restarted server that knows neither
 * token must trigger a full login. Deleting the only profile from the drawer must log the user out
 * and clear the stored token. Each test checks the outcome through TokenManager or Prefs.
 */
package com.draralor.automap.network;

import com.draralor.automap.AppDriver;
import com.draralor.automap.models.Token;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.activities.LoginActivity_;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.utils.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The token the app keeps: refreshed when the server refuses it, a new login when the refresh token is unknown. */
@RunWith(RobolectricTestRunner.class)
public class TokenTest {
    /**
     * The logged-in main screen; its drawer starts the profile deletion.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        mMain = AppDriver.login("demo", "demo");
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    @Test
    public void anExpiredTokenIsRefreshedAfterA403() throws Exception {
        // Both the token and its refresh value are compared after the call.
        Token before = TokenManager.getToken();
        // A full login would fail now, so only the refresh token can bring a new token.
        ProfileInfo profile = ProfilePrefs.getCurrentProfile();
        profile.setPassword("wrong");
        ProfilePrefs.setCurrentProfile(profile);
        // Every token issued so far is refused from now on, so the next call receives a 403.
        AppDriver.server.expireTokens();

        // The call still returns all 8 cars with the old token, so the app refreshed the token and
        // repeated the request.
        assertEquals(8, Api.getService().getCars(before.getValue()).size());
        Token after = TokenManager.getToken();
        assertNotEquals(before.getValue(), after.getValue());
        assertNotEquals(before.getRefreshValue(), after.getRefreshValue());
    }

    @Test
    public void anUnknownRefreshTokenLeadsToAFullLogin() throws Exception {
        String before = TokenManager.getToken().getValue();
        // A restarted server knows neither the token nor its refresh token (404 on refresh).
        AppDriver.server.stop();
        // A new server on the same host and port starts with no tokens at all.
        AppDriver.server = StandInServer.start(AppDriver.HOST, 80, 0);

        // The refresh gets a 404, the app logs in afresh, and the call still returns all 8 cars.
        assertEquals(8, Api.getService().getCars(before).size());
        assertNotEquals(before, TokenManager.getToken().getValue());
    }

    @Test
    public void removingTheOnlyProfileLogsOutAndForgetsTheToken() throws Exception {
        // The drawer's account header opens the profile list; "delete user" asks, "yes" logs out.
        View header = mMain.findViewById(R.id.material_drawer_account_header);
        while (!header.isClickable()) header = (View) header.getParent();
        header.performClick();
        // The profile list is built after the click, so the test waits for its delete item to
        // appear.
        AppDriver.waitFor(() -> withText(mMain.getWindow().getDecorView(), mMain.getString(R.string.profile_del_user)) != null);
        View item = withText(mMain.getWindow().getDecorView(), mMain.getString(R.string.profile_del_user));
        while (!item.isClickable()) item = (View) item.getParent();
        item.performClick();
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout ends by starting another activity; the test waits until one has been queued.
        AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        assertEquals(LoginActivity_.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(Prefs.getToken());
    }

    /**
     * Depth-first search from v that returns the first TextView whose whole text equals text, or
     * null if none matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
