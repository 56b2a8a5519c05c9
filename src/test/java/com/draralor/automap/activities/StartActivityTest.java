/*
 * Exercises the start screen on its way to the login or main screen. It asks for the storage
 * permission and explains a denial or an interrupted request. It then cleans the app's folder
 * after an upgrade, records the screen bucket, and either logs in with a saved profile or falls
 * back to the login screen; a new intent carrying a profile switches to it. Each test builds
 * StartActivity_ through Robolectric with servers started in setUp and stopped in tearDown. Tests
 * that must get past the permission step call AppDriver.grantStorage before building the activity.
 */
package com.draralor.automap.activities;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.draralor.automap.AppDriver;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /**
     * Reads the component class of the last intent the activity started; when nothing was started,
     * AppDriver.started gives null and this line throws a NullPointerException.
     */
    private static String startedClass(Activity activity) {
        return AppDriver.started(activity).getComponent().getClassName();
    }

    @Test
    public void asksForStoragePermissionAndExplainsADenial() {
        // Setting the rationale flag for WRITE_EXTERNAL_STORAGE is what makes the denial below end
        // in the explanation dialog with a Permit button, not in the settings message of the next
        // test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        StartActivity_ start = Robolectric.buildActivity(StartActivity_.class).setup().get();
        assertEquals(StartActivity.EXTERNAL_STORAGE_PERMISSION, shadowOf(start).getLastRequestedPermission().requestCode);

        // Answering the request by hand with PERMISSION_DENIED stands for the user's refusal in
        // the system dialog.
        start.onRequestPermissionsResult(StartActivity.EXTERNAL_STORAGE_PERMISSION,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(start.getString(R.string.external_storage_permission_explanation), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(start.getString(R.string.permit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the work of the negative button run before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isFinishing());
    }

    @Test
    public void anInterruptedRequestIsExplainedAndAGrantInSettingsStartsTheApp() throws Exception {
        ActivityController<StartActivity_> c = Robolectric.buildActivity(StartActivity_.class).setup();
        // An interrupted request answers with empty arrays; never asked before, so only settings can grant.
        c.get().onRequestPermissionsResult(StartActivity.EXTERNAL_STORAGE_PERMISSION, new String[0], new int[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(c.get().getString(R.string.external_storage_permission_through_settings),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        AppDriver.grantStorage();
        // Pausing and resuming stands for the user coming back from the settings screen. With the
        // permission now granted, the dialog must be gone and the login screen started, since no
        // profile was saved.
        c.pause().resume();
        assertFalse(dialog.isShowing());
        assertEquals(LoginActivity_.class.getName(), startedClass(c.get()));
    }

    @Test
    public void aNewIntentAskingForAnotherProfileLogsInWithIt() throws Exception {
        // The start screen is still waiting for the storage permission when the switch arrives.
        ActivityController<StartActivity_> c = Robolectric.buildActivity(StartActivity_.class).setup();
        // The extra is keyed "newProfile" and is read as a Serializable; the cast picks that
        // putExtra overload.
        c.newIntent(new Intent().putExtra("newProfile", (Serializable) new ProfileInfo(AppDriver.SERVER, "dispatcher", "disp123")));
        // The last started is the permission request until the login has opened the main screen.
        AppDriver.waitFor(() -> AppDriver.started(c.get()).getComponent() != null);
        // The switch ends on the main screen even though this test never called grantStorage.
        assertEquals(MainActivity.class.getName(), startedClass(c.get()));
        // The new profile also becomes the saved current profile.
        assertEquals("dispatcher", ProfilePrefs.getCurrentProfile().getLogin());
    }

    @Test
    @Config(qualifiers = "normal-xxhdpi")
    public void cleansUpAfterAnUpgradeAndRecordsTheScreenBucket() throws Exception {
        File root = new File(AutomapApplication.ROOT_FOLDER_PATH);
        File kept = new File(root, AppDriver.HOST);
        File stale = new File(root, "old.server.example");
        // mkdirs returns false for a folder that already exists, so both folders must be absent
        // when the test begins; kept is named after the server's host.
        assertTrue(kept.mkdirs() && stale.mkdirs());
        // The saved profile points at AppDriver.SERVER, the host whose folder must survive; the
        // other folder belongs to no profile and is expected to be deleted.
        ProfilePrefs.saveProfiles(Collections.singletonList(new ProfileInfo(AppDriver.SERVER, "demo", "demo")));
        AppDriver.grantStorage();

        Activity start = Robolectric.buildActivity(StartActivity_.class).setup().get();
        // The clean-up finishes asynchronously, so the test waits for the stored version code
        // before it looks at the folders.
        AppDriver.waitFor(() -> Prefs.getLastChangesVersionCode() == 37);
        assertTrue(kept.exists());
        assertFalse(stale.exists());
        assertTrue(new File(root, ".nomedia").exists());
        // The bucket recorded for the normal-xxhdpi qualifiers set on this test.
        assertEquals(6, Prefs.getScreenSize());
        // no saved login: the login screen
        assertEquals(LoginActivity_.class.getName(), startedClass(start));
    }

    @Test
    public void logsInAutomaticallyWithTheSavedLogin() throws Exception {
        ProfilePrefs.setCurrentProfile(new ProfileInfo(AppDriver.SERVER, "demo", "demo"));
        AppDriver.grantStorage();
        Activity start = Robolectric.buildActivity(StartActivity_.class).setup().get();
        // The automatic login waits on the server, so the main screen's intent appears only after
        // waiting.
        AppDriver.waitFor(() -> AppDriver.started(start) != null);
        assertEquals(MainActivity.class.getName(), startedClass(start));
    }

    @Test
    public void logsOutWhenTheAutomaticLoginFails() throws Exception {
        ProfilePrefs.setCurrentProfile(new ProfileInfo(AppDriver.SERVER, "demo", "wrong"));
        AppDriver.grantStorage();
        Activity start = Robolectric.buildActivity(StartActivity_.class).setup().get();
        // The login screen's intent is looked for on the application's queue of started
        // activities, not on the start screen's; it is only peeked here, so the next line can take
        // it.
        AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity_.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The failed automatic login also clears the saved current login.
        assertEquals("", ProfilePrefs.getCurrentProfile().getLogin());
    }
}
