package com.draralor.automap.activities;

import com.draralor.automap.AppDriver;
import com.draralor.automap.profile.ProfilePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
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
    public void logsInAndOpensTheMainScreen() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        assertTrue(main instanceof MainActivity);
        assertEquals(AppDriver.SERVER, ProfilePrefs.getCurrentProfile().getServer());
    }
}
