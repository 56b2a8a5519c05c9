/*
 * Robolectric tests of the About screen and the release-notes flow, run against servers that
 * AppDriver starts before and stops after every test. The tests log in through AppDriver, open
 * screens from the main activity's drawer, and follow the activities those screens start. notes()
 * is the shared wait that blocks until a notes screen has loaded its text. The version last seen
 * lives in default shared preferences; lastSeen writes it directly, so a case can set it before
 * ReleaseNotesActivity.showWhatsNew or a new MainActivity reads it.
 */
package com.draralor.automap.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.StartActivity_;
import com.example.releasenotesdownloader.ReleaseNotesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * About: version, privacy link, release notes from the wiki; "what's new" after an upgrade.
 * The app is 1.12; the wiki stand-in holds notes of 1.12, 1.11 and 1.10.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutTest {
    /** The key under which ReleaseNotesActivity keeps the version whose notes were last shown. */
    private static final String LAST_SEEN = "LAST_SEEN_VERSION_KEY";

    @Before
    public void setUp() throws Exception {
        Screens.ownAsyncTaskThreads();
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    /**
     * commit() stores synchronously, so the very next showWhatsNew call or MainActivity build
     * reads this value and not the previous one.
     */
    private static void lastSeen(String version) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(LAST_SEEN, version).commit();
    }

    /** Waits for the notes to load and returns their text. */
    private static String notes(Activity notes) throws Exception {
        TextView text = (TextView) notes.findViewById(R.id.release_notes_changes_text);
        // The notes load asynchronously, so empty text means they have not arrived yet.
        AppDriver.waitFor(() -> text.getText().length() > 0);
        return text.getText().toString();
    }

    @Test
    public void aboutShowsVersionPrivacyAndReleaseNotes() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        // The first start shows "what's new", which loads the notes and remembers 1.12 as seen.
        Activity whatsNew = AppDriver.follow(main);
        // The first screen started after login is the what's new notes, titled with
        // R.string.whats_new.
        assertEquals(main.getString(R.string.whats_new), whatsNew.getTitle().toString());
        assertTrue(notes(whatsNew).contains("Reports for groups of cars"));
        Screens.settle(main);

        main.getNavigationHelper().openMenu();
        Screens.settle(main);
        // Drawer row 6 is About; NavigationTest maps the same index to AboutFragment.
        Screens.tapDrawerRow(main, Screens.title(main, 6));
        AppDriver.screenshot(main, "main_about");
        // The version link shows the version name followed by its code in parentheses.
        assertTrue(Screens.text(main, R.id.versionLink).contains("1.12 (37)"));

        main.findViewById(R.id.confidentialityPolicy).performClick();
        // The policy link starts an ACTION_VIEW intent whose data is the policy URL string.
        Intent browser = AppDriver.started(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.getString(R.string.confidentiality_policy_url), browser.getDataString());
        // Removes the browser intent from the queue of started activities, so the follow below
        // reaches the notes screen rather than the browser.
        shadowOf(main).getNextStartedActivity();

        main.findViewById(R.id.versionLink).performClick();
        Activity history = AppDriver.follow(main);
        // The version link reuses ReleaseNotesActivity, with the history title instead of what's
        // new.
        assertEquals(ReleaseNotesActivity.class, history.getClass());
        assertEquals(main.getString(R.string.changes_history), history.getTitle().toString());
        String text = notes(history);
        // Newest notes come first: the first occurrence of each version must come before that of
        // the next older one.
        assertTrue(text, text.indexOf("1.12") < text.indexOf("1.11") && text.indexOf("1.11") < text.indexOf("1.10"));
        // Older notes must appear too, not only those of the current version.
        assertTrue(text.contains("Filter cars by tags"));
    }

    /** A start offline shows the login screen, which clears a demo profile's preferences; the notes still open after the next login. */
    @Test
    public void releaseNotesAfterTheLoginScreenClearedADemoProfile() throws Exception {
        // Logs in once and waits out the first what's new, so a saved profile exists before the
        // offline start.
        notes(AppDriver.follow(AppDriver.login("demo", "demo")));
        // Keeps the current network so it can be restored once the login screen is reached.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the start cannot carry on with the saved profile and opens the
        // login screen instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity start = Robolectric.buildActivity(StartActivity_.class).setup().get();
        AppDriver.waitFor(() -> AppDriver.started(start) != null);
        Activity loginScreen = AppDriver.follow(start);
        // Restored before signing in, because signing in talks to AppDriver.SERVER.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        AppDriver.signIn(loginScreen, AppDriver.SERVER, "dispatcher", "disp123");
        AppDriver.waitFor(() -> AppDriver.started(loginScreen) != null);
        MainActivity main = (MainActivity) AppDriver.follow(loginScreen);
        // The cleared preferences make what's new show again after this login, and its notes must
        // still load.
        assertTrue(notes(AppDriver.follow(main)).contains("Reports for groups of cars"));
        Screens.settle(main);
        main.getNavigationHelper().openMenu();
        Screens.settle(main);
        Screens.tapDrawerRow(main, Screens.title(main, 6));
        main.findViewById(R.id.versionLink).performClick();
        // The history from the version link must load as well, including older notes.
        assertTrue(notes(AppDriver.follow(main)).contains("Filter cars by tags"));
    }

    /** "What's new" opens on a start only when the app's version (1.12) is above the one last seen. */
    @Test
    public void whatsNewComparesVersionsNumerically() throws Exception {
        // Seen values and expected outcomes pair by index. "1.9" must open even though it sorts
        // after "1.12" as text, because 12 > 9 numerically. "1.12.1" must not open, because the
        // app's 1.12 is not above it.
        String[] seen = {"", "1.9", "1.11", "1.12", "1.12.1", "1.13", "2.0"};
        boolean[] opens = {true, true, true, false, false, false, false};
        for (int i = 0; i < seen.length; i++) {
            lastSeen(seen[i]);
            // A plain Activity is enough: showWhatsNew is called on it and only the intent it
            // started is checked.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ReleaseNotesActivity.showWhatsNew(activity);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The seen value is the failure message, so a failure names the case that broke.
            assertEquals(seen[i], opens[i], intent != null);
        }
    }

    /** After an upgrade from 1.11 the main screen opens with "what's new"; once seen, no more. */
    @Test
    public void whatsNewAfterAnUpgrade() throws Exception {
        MainActivity main = AppDriver.login("demo", "demo");
        notes(AppDriver.follow(main));

        // Makes the previous install look like 1.11, which is below the app's 1.12.
        lastSeen("1.11");
        // A fresh MainActivity with the same intent acts as the next start after the upgrade.
        MainActivity upgraded = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        assertEquals(ReleaseNotesActivity.class.getName(), AppDriver.started(upgraded).getComponent().getClassName());
        // Waiting for the notes lets 1.12 be recorded as seen before the next start.
        notes(AppDriver.follow(upgraded));

        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        // Nothing is started and the activity is not finishing, so the main screen stays up
        // without what's new.
        assertNull(AppDriver.started(again));
        assertFalse(again.isFinishing());
    }
}
