package com.draralor.automap.network;

import com.draralor.automap.AppDriver;
import com.draralor.automap.models.Token;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The token the app keeps: refreshed when the server refuses it, a new login when the refresh token is unknown. */
@RunWith(RobolectricTestRunner.class)
public class TokenTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        AppDriver.login("demo", "demo");
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    @Test
    public void anExpiredTokenIsRefreshedAfterA403() throws Exception {
        Token before = TokenManager.getToken();
        // A full login would fail now, so only the refresh token can bring a new token.
        ProfileInfo profile = ProfilePrefs.getCurrentProfile();
        profile.setPassword("wrong");
        ProfilePrefs.setCurrentProfile(profile);
        AppDriver.server.expireTokens();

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
        AppDriver.server = StandInServer.start(AppDriver.HOST, 80, 0);

        assertEquals(8, Api.getService().getCars(before).size());
        assertNotEquals(before, TokenManager.getToken().getValue());
    }
}
