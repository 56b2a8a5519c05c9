/*
 * Checks the help screen reached from the login screen's help link. A call on a device without
 * telephony shows the failure alert, the browser button opens the site's address, and the demo
 * button logs in and opens the main screen. Each test gets servers from setUp and stops them in
 * tearDown, so no state carries from one test to the next.
 */
package com.draralor.automap.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /** The help screen as the login screen's help link opens it. */
    private Activity helpScreen() throws Exception {
        Activity login = AppDriver.loginScreen();
        login.findViewById(R.id.helpLink).performClick();
        // follow turns the intent the help link started into a running help activity, so the tests
        // click its real views.
        return AppDriver.follow(login);
    }

    @Test
    public void callWithoutTelephonyShowsTheAlert() throws Exception {
        Activity help = helpScreen();
        // Phone type NONE puts the call button on its no-telephony branch, which the alert's
        // message below confirms.
        shadowOf((TelephonyManager) help.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        help.findViewById(R.id.btnCall).performClick();
        assertEquals(help.getString(R.string.call_failure_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void opensTheSite() throws Exception {
        Activity help = helpScreen();
        help.findViewById(R.id.btnBrowser).performClick();
        Intent intent = AppDriver.started(help);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(help.getString(R.string.site_url), intent.getDataString());
    }

    @Test
    public void demoLoginOpensTheMainScreen() throws Exception {
        Activity help = helpScreen();
        help.findViewById(R.id.btnDemo).performClick();
        // The demo login waits on a server answer, so the main screen's intent appears only after
        // the looper has run.
        AppDriver.waitFor(() -> AppDriver.started(help) != null);
        assertEquals(MainActivity.class.getName(), AppDriver.started(help).getComponent().getClassName());
    }
}
