/*
 * Robolectric tests of profile management from the drawer's account header, run against servers
 * AppDriver starts and stops. openProfileList opens the drawer and the header's profile list.
 * confirm presses the positive button of the latest AlertDialog. savedLogins lists the logins that
 * ProfilePrefs has stored, in its order. The tests add, switch and remove profiles, then follow
 * the activity each action starts: ProfileActivity_, StartActivity_ with the chosen profile, or
 * LoginActivity_ when none is left.
 */
package com.draralor.automap.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.LoginActivity_;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.ProfileActivity_;
import com.draralor.automap.activities.StartActivity_;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Profiles from the drawer's account header: add one, switch to another, remove one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilesTest {
    @Before
    public void setUp() throws Exception {
        Screens.ownAsyncTaskThreads();
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /** Opens the drawer and the profile list of its header. */
    private static void openProfileList(MainActivity main) {
        // The drawer must be open first; the click then goes to the parent of the account header,
        // which brings up the profile rows.
        main.getNavigationHelper().openMenu();
        Screens.settle(main);
        ((View) main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header).getParent()).performClick();
        Screens.settle(main);
    }

    private static void confirm(Activity activity) {
        // ShadowAlertDialog keeps the dialog shown last; the cast gives access to its buttons.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(activity);
    }

    private static List<String> savedLogins() {
        List<String> logins = new ArrayList<>();
        // The asserts compare whole lists, so the order counts: demo, saved first, then
        // dispatcher.
        for (ProfileInfo info : ProfilePrefs.getProfiles()) {
            logins.add(info.getLogin());
        }
        return logins;
    }

    @Test
    public void addSwitchAndRemoveProfiles() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        AppDriver.follow(main); // "what's new" of the first start

        // Add a user: the header's entry opens ProfileActivity, whose login opens the new user's map.
        openProfileList(main);
        // The add-user row starts ProfileActivity_.
        Screens.tapDrawerRow(main, main.getString(R.string.profile_add_user));
        Activity add = AppDriver.follow(main);
        assertEquals(ProfileActivity_.class, add.getClass());
        ((EditText) add.findViewById(R.id.apiUrl)).setText(AppDriver.SERVER);
        ((EditText) add.findViewById(R.id.login)).setText("dispatcher");
        ((EditText) add.findViewById(R.id.password)).setText("disp123");
        add.findViewById(R.id.btnAddProfile).performClick();
        // Signing in finishes in the background, so this waits until the add screen starts its
        // next activity.
        AppDriver.waitFor(() -> AppDriver.started(add) != null);
        // That next activity is the new user's main screen.
        main = (MainActivity) AppDriver.follow(add);
        assertEquals("dispatcher", ProfilePrefs.getCurrentProfile().getLogin());
        assertEquals(Arrays.asList("demo", "dispatcher"), savedLogins());
        Screens.settle(main);
        // The dispatcher sees 2/1/3, against 6/2/8 for demo.
        Screens.assertCounters(main, "2/1/3");

        // Switch back: the other user's row starts the app with that profile.
        openProfileList(main);
        Screens.tapDrawerRow(main, "demo");
        // Switching goes through StartActivity_ rather than straight to a new main screen.
        Activity start = AppDriver.follow(main);
        assertEquals(StartActivity_.class, start.getClass());
        AppDriver.waitFor(() -> AppDriver.started(start) != null);
        main = (MainActivity) AppDriver.follow(start);
        assertEquals("demo", ProfilePrefs.getCurrentProfile().getLogin());
        Screens.settle(main);
        Screens.assertCounters(main, "6/2/8");

        // Remove the other user through the remove control of its row.
        openProfileList(main);
        // The remove control sits inside the other user's row.
        Screens.drawerRow(main, "dispatcher").findViewById(R.id.btnRemoveProfile).performClick();
        confirm(main);
        assertEquals(Arrays.asList("demo"), savedLogins());
        // drawerRow gives null once the row is gone.
        assertNull(Screens.drawerRow(main, "dispatcher"));

        // Remove the current user: none is left, so the login screen opens.
        Screens.tapDrawerRow(main, main.getString(R.string.profile_del_user));
        // The delete entry asks first; confirming removes the current user.
        confirm(main);
        // With no profile left the login screen is started, and the saved list ends up empty.
        assertEquals(LoginActivity_.class.getName(), AppDriver.started(main).getComponent().getClassName());
        assertEquals(new ArrayList<String>(), savedLogins());
    }

    /** Removing the current user while another is saved opens the app as that one. */
    @Test
    public void removingTheCurrentProfileSwitchesToTheNextOne() throws Exception {
        // ProfilePrefs gets the application context before saving, because no activity has run yet
        // in this test.
        ProfilePrefs.setContext(RuntimeEnvironment.getApplication());
        // Two profiles are saved before login, so the removal has another profile to move to.
        ProfilePrefs.saveProfiles(new ArrayList<>(Arrays.asList(new ProfileInfo(AppDriver.SERVER, "demo", "demo"),
                new ProfileInfo(AppDriver.SERVER, "dispatcher", "disp123"))));
        MainActivity main = AppDriver.login("demo", "demo");
        AppDriver.follow(main); // "what's new" of the first start

        openProfileList(main);
        AppDriver.screenshot(main, "main_profiles");
        Screens.tapDrawerRow(main, main.getString(R.string.profile_del_user));
        confirm(main);
        Intent next = AppDriver.started(main);
        assertEquals(StartActivity_.class.getName(), next.getComponent().getClassName());
        // The next profile reaches StartActivity_ as the serializable newProfile extra, and only
        // it stays saved.
        assertEquals("dispatcher", ((ProfileInfo) next.getSerializableExtra("newProfile")).getLogin());
        assertEquals(Arrays.asList("dispatcher"), savedLogins());
    }
}
