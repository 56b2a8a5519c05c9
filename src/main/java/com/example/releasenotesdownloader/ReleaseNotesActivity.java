/*
 * Shows an app's release notes fetched through a Redmine-style REST service and opens them on its
 * own after an update. init stores the project name, which must happen before the activity
 * downloads anything. showWhatsNew and showChangesHistory build the launching intent from the
 * installed version name trimmed to its first token. In onCreate, the version's part count picks
 * the notes mode before downloadReleaseNotes runs. On success, the notes are rendered as HTML and
 * saved with the last seen version in default shared preferences. On failure, the last saved HTML
 * is shown instead.
 */
package com.example.releasenotesdownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.example.releasenotesdownloader.redmine.ApplicationVersionReleaseNote;
import com.example.releasenotesdownloader.redmine.Rest;
import com.example.releasenotesdownloader.redmine.WikiReleaseNotesData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class ReleaseNotesActivity extends AppCompatActivity {
    private static final int HISTORY_MODE = 0;
    private static final int NEW_UPDATE_MODE = 1;
    private static final String CLEANED_VERSION_NAME_KEY = "CLEANED_VERSION_NAME_KEY";
    private static final String ACTIVITY_TITLE_KEY = "ACTIVITY_TITLE_KEY";
    private static final String PROJECT_NAME_KEY = "PROJECT_NAME_KEY";
    private static final String LAST_SEEN_VERSION_KEY = "LAST_SEEN_VERSION_KEY";
    private static final String RELEASE_NOTES_KEY = "RELEASE_NOTES_KEY";

    private SimpleDateFormat mVersionDateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    /**
     * Starts as an empty subscription, so onDestroy can unsubscribe even if no download was
     * started.
     */
    private Subscription mAboutDataLoaderSubscription = Subscriptions.empty();

    private Observable<WikiReleaseNotesData> mApplicationReleaseNotesObservable;
    private TextView mChangesTextView;
    private ViewSwitcher mViewSwitcher;
    /**
     * Holds HISTORY_MODE or NEW_UPDATE_MODE and decides which service call downloadReleaseNotes
     * uses.
     */
    private int mNotesMode;

    /**
     * Must be called before the activity opens, or downloadReleaseNotes throws.
     */
    public static void init(Context context, String projectNameOnForge) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(PROJECT_NAME_KEY, projectNameOnForge)
                .commit();
    }

    /**
     * Opens the notes only when the version parses and either no version has been seen yet or the
     * installed one is higher. For example, installed "1.3" with last seen "1.2" opens, and last
     * seen "1.3" does not.
     */
    public static void showWhatsNew(Activity activity) {
        String lastSeenVersion = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(LAST_SEEN_VERSION_KEY, "");

        String cleanedVersionName = cleanVersionNameFromBetaDebugSuffix(getVersionName(activity));

        if (!cleanedVersionName.isEmpty() &&
                (lastSeenVersion.isEmpty() || firstVersionIsHigherThanSecond(cleanedVersionName, lastSeenVersion))) {
            activity.startActivity(getIntent(activity, cleanedVersionName, activity.getString(R.string.whats_new)));
        }
    }

    public static void showChangesHistory(Activity activity) {
        activity.startActivity(getIntent(activity, cleanVersionNameFromBetaDebugSuffix(getVersionName(activity))));
    }

    /**
     * The first whitespace-separated token is kept only if it starts with a digit and has at least
     * one more digit. "1.2 beta" gives "1.2", while "v1.2" or "7" gives the empty string.
     */
    private static String cleanVersionNameFromBetaDebugSuffix(String versionName) {
        String cleanedVersionName;
        String[] versionNameArray = versionName.split("\\s+");

        if (!Pattern.compile("\\d.*\\d.*\\d?").matcher(versionNameArray[0]).matches()) {
            cleanedVersionName = "";
            Log.d("RND", "App version name " + versionNameArray[0] + " does not match the \"major.minor/major.minor.build suffix\" pattern");
        } else {
            cleanedVersionName = versionNameArray[0];
        }

        return cleanedVersionName;
    }

    /**
     * Both launch paths go through this overload, so the version extra is present whenever they
     * are used.
     */
    private static Intent getIntent(Context context, String cleanedVersionName) {
        Intent resultIntent = new Intent(context, ReleaseNotesActivity.class);
        resultIntent.putExtra(CLEANED_VERSION_NAME_KEY, cleanedVersionName);
        return resultIntent;
    }

    /**
     * Only showWhatsNew passes a title; onCreate falls back to the history title when it is
     * absent.
     */
    private static Intent getIntent(Context context, String versionName, String activityTitle) {
        Intent resultIntent = getIntent(context, versionName);
        resultIntent.putExtra(ACTIVITY_TITLE_KEY, activityTitle);
        return resultIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getIdentifier returns 0 when the host app defines no such style. The theme is applied
        // before super.onCreate so it affects the views created afterwards.
        int rndResourceId = getResources().getIdentifier("RndTheme", "style", getPackageName());

        if (rndResourceId != 0) {
            setTheme(rndResourceId);
        }

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            String activityTitle = getIntent().getStringExtra(ACTIVITY_TITLE_KEY);
            if (activityTitle != null) {
                setTitle(activityTitle);
            } else {
                setTitle(getString(R.string.changes_history));
            }
        }

        setContentView(R.layout.activity_release_notes);

        mViewSwitcher = (ViewSwitcher) findViewById(R.id.release_notes_view_switcher);
        mChangesTextView = (TextView) findViewById(R.id.release_notes_changes_text);

        String versionName;

        // An empty version comes from a name that cleanVersionNameFromBetaDebugSuffix rejected,
        // and then no request is made.
        if (!(versionName = getIntent().getStringExtra(CLEANED_VERSION_NAME_KEY)).isEmpty()) {
            // three-part version names load the beta notes, all others the release notes
            mNotesMode = versionName.split("\\.").length == 3 ? NEW_UPDATE_MODE : HISTORY_MODE;

            downloadReleaseNotes();
        } else {
            showProgress(false);
            mChangesTextView.setText("Unfortunately, I am not able to parse app's version name. It should match the \"major.minor/major.minor.build suffix\" pattern");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The action bar's up arrow simply closes the activity.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void downloadReleaseNotes() {
        String projectNameOnForge = getSharedPreferences().getString(PROJECT_NAME_KEY, "");

        if (projectNameOnForge.isEmpty()) {
            throw new IllegalArgumentException("At first you must call " + "init()" + " method to initialize project name on Forge");
        }

        // Each mode asks for a different page of notes, and cache() lets the single response be
        // replayed rather than requested again.
        switch (mNotesMode) {
            case HISTORY_MODE:
                mApplicationReleaseNotesObservable = Rest.redmineApiService
                        .getReleaseNotes(projectNameOnForge)
                        .cache();
                break;
            case NEW_UPDATE_MODE:
                mApplicationReleaseNotesObservable = Rest.redmineApiService
                        .getBetaNotes(projectNameOnForge)
                        .cache();
                break;
        }

        showProgress(true);
        // The request runs on the IO scheduler and results are delivered on the main thread, where
        // the views are touched. The subscription is kept so onDestroy can cancel it.
        mAboutDataLoaderSubscription = mApplicationReleaseNotesObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wikiReleaseNotesData -> {
                            showProgress(false);
                            setTextWithReleaseNotes(wikiReleaseNotesData);
                            mApplicationReleaseNotesObservable = null;

                            // The last seen version is recorded only after a successful download,
                            // so a failed fetch makes showWhatsNew offer the notes again.
                            getSharedPreferences()
                                    .edit()
                                    .putString(LAST_SEEN_VERSION_KEY, getIntent().getStringExtra(CLEANED_VERSION_NAME_KEY))
                                    .commit();
                        },
                        throwable -> {
                            // Falls back to the HTML saved by the last successful
                            // setTextWithReleaseNotes, or to empty text if none was saved, and
                            // warns that it may be stale.
                            mChangesTextView.setText(Html.fromHtml(getSharedPreferences().getString(RELEASE_NOTES_KEY, "")));
                            showProgress(false);

                            Snackbar snackbar = Snackbar
                                    .make(findViewById(R.id.release_notes_view_switcher), getString(R.string.data_is_not_relevant), Snackbar.LENGTH_LONG);

                            setSnackBarTextColor(snackbar);

                            snackbar.show();

                            Log.d("RND", "error during notes downloading: " + throwable.toString());
                            mApplicationReleaseNotesObservable = null;
                        }
                );
    }

    /**
     * A ViewSwitcher shows one of two children, so one showNext toggles between them. Child 0 is
     * shown while loading, and child 1 is shown otherwise.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (mViewSwitcher.getDisplayedChild() != 0) {
                mViewSwitcher.showNext();
            }
        } else {
            if (mViewSwitcher.getDisplayedChild() != 1) {
                mViewSwitcher.showNext();
            }
        }
    }

    private void setTextWithReleaseNotes(WikiReleaseNotesData wikiReleaseNotesData) {
        StringBuilder finalString = new StringBuilder();
        ArrayList<ApplicationVersionReleaseNote> releaseNotesList = wikiReleaseNotesData.getData();
        boolean needShowUpdateSnack = false;

        int releaseNotesListSize = releaseNotesList.size();

        // Walks the list from the end and prepends each entry at the start, so the output keeps the
        // list's own order.
        for (int i = releaseNotesListSize - 1; i >= 0; i--) {
            ApplicationVersionReleaseNote v = releaseNotesList.get(i);

            // Entries with no date or a zero date are skipped entirely.
            if (v.getVersionDate() == null || v.getVersionDate() == 0) {
                Log.d("RND", "version date is 0");
            } else {
                // For a version newer than the installed one, a past release date makes it shown
                // along with an update prompt. A future date ends the walk, so that entry and all
                // entries before it in the list are left out.
                if (firstVersionIsHigherThanSecond(v.getVersionName(), getIntent().getStringExtra(CLEANED_VERSION_NAME_KEY))) {
                    if (versionIsPublished(v.getVersionDate())) {
                        needShowUpdateSnack = true;
                    } else {
                        break;
                    }
                }

                StringBuilder currentVersionReleaseNotes = new StringBuilder();
                // Each block is a bold "name from date" header followed by one bullet line per
                // completed task, using the task title for the default locale.
                currentVersionReleaseNotes.append("<b>")
                        .append(v.getVersionName())
                        .append(" " + getString(R.string.from).toLowerCase() + " ")
                        .append(mVersionDateFormatter.format(v.getVersionDate()))
                        .append("</b>")
                        .append("<br/>");

                for (ApplicationVersionReleaseNote.VersionTaskData versionTaskData : v.getCompletedTasksData()) {
                    currentVersionReleaseNotes.append("\u2022 ")
                            .append(versionTaskData.getTaskTitle(Locale.getDefault()))
                            .append("<br/>");
                }

                finalString.insert(0, currentVersionReleaseNotes + "<br/>");
            }
        }

        String releaseNotesText = finalString.toString();
        mChangesTextView.setText(Html.fromHtml(releaseNotesText));

        // The rendered HTML is stored so the error path can show it when offline.
        getSharedPreferences().edit().putString(RELEASE_NOTES_KEY, releaseNotesText).commit();

        if (needShowUpdateSnack) {
            // The indefinite snackbar stays until dismissed. Its action opens a chooser for a
            // store page of this package.
            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.release_notes_view_switcher), getString(R.string.app_update_available), Snackbar.LENGTH_INDEFINITE);
            setSnackBarTextColor(snackbar);
            snackbar.setActionTextColor(Color.WHITE)
                    .setAction(getString(R.string.update), v ->
                            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())), getString(R.string.open_with))));
            snackbar.show();
        }
    }

    /**
     * Compares epoch milliseconds, so a release dated in the future counts as not yet published.
     */
    private boolean versionIsPublished(Long versionDate) {
        return System.currentTimeMillis() > versionDate;
    }

    private void setSnackBarTextColor(Snackbar snackbar) {
        View view = snackbar.getView();
        // Looks up the snackbar's text view by the support design library's id so its text can be
        // made white.
        TextView snackTextView = (TextView) view.findViewById(android.support.design.R.id.snackbar_text);
        snackTextView.setTextColor(Color.WHITE);
    }

    /**
     * Compares numeric parts pairwise, as far as the shorter name goes; if those are equal, the
     * longer name is the higher. For example, "1.10" vs "1.9" gives true because 10 > 9, "1.2.1"
     * vs "1.2" gives true, and a null second name gives false. Every compared part must parse as a
     * number.
     */
    private static boolean firstVersionIsHigherThanSecond(String firstVersionName, String secondVersionName) {
        boolean result = false;

        if (secondVersionName != null) {
            String[] secondVersionsDigits = secondVersionName.split("\\.");
            String[] firstVersionsDigits = firstVersionName.split("\\.");
            result = firstVersionsDigits.length > secondVersionsDigits.length;

            for (int i = 0; i < secondVersionsDigits.length && i < firstVersionsDigits.length; i++) {
                int comparingResult = Double.compare(Double.valueOf(firstVersionsDigits[i]), Double.valueOf(secondVersionsDigits[i]));

                if (comparingResult != 0) {
                    result = comparingResult > 0;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * A missing package is rethrown as IllegalArgumentException, so callers never get a null from
     * a failed lookup.
     */
    private static String getVersionName(Context context) {
        try {
            PackageInfo versionData = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return versionData.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("Version name not found!");
        }
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending download so its callbacks do not touch the views of a destroyed
        // activity.
        if (mAboutDataLoaderSubscription != null) {
            mAboutDataLoaderSubscription.unsubscribe();
        }
    }
}
