/*
 * Routes the app at launch. It first records a screen-size bucket and makes sure write access to
 * external storage is granted. Once that permission is held (already held, granted in the dialog,
 * or granted in settings and seen in onResume), it prepares the root folder and starts a
 * background cleanup of cached directories. openLoginOrMainActivity then chooses between three
 * paths: log in with a profile passed in the intent, log in with the stored profile when online,
 * or open the login screen. A custom progress dialog stays up during each login and is dismissed
 * when the activity stops or is destroyed.
 */
package com.draralor.automap.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.LoginListener;
import com.draralor.automap.R;
import com.draralor.automap.User;
import com.draralor.automap.models.LoginData;
import com.draralor.automap.network.NetworkUtil;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.androidannotations.annotations.EActivity;

@EActivity
public class StartActivity extends BaseActivity {
    private static final String LOG_TAG = "StartActivity";
    /**
     * Request code matched in onRequestPermissionsResult; the same code is used for the first
     * request and for every repeat.
     */
    public static final int EXTERNAL_STORAGE_PERMISSION = 81;

    public ProgressDialog progress;

    /**
     * Non-null only while the go-to-settings dialog is showing, which is what lets onResume tell
     * that case apart.
     */
    private AlertDialog mEnableMemoryUsageInSettingsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tells other activities, such as ReportGaugesActivity, that the app went through this
        // entry point.
        AutomapApplication.RECREATED_WITH_PROCESS = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Both preference helpers need a context before setScreenDpi and the login paths read or
        // write them.
        Prefs.setContext(getApplicationContext());
        ProfilePrefs.setContext(getApplicationContext());

        dismissCustomDialog();
        setScreenDpi();
        checkExternalStoragePermissions();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Kept as the current intent, so a profile switch it asks for is read by getIntent().
        setIntent(intent);
        // A new intent runs the routing again without repeating the permission check.
        openLoginOrMainActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION:
                // A denial, or an interrupted request (empty results), leads to an explanation
                // dialog. A grant continues exactly as when permission was already held.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    explainExternalStoragePermission();
                } else {
                    updateExternalDirs();
                    openLoginOrMainActivity();
                }
        }
        // Passes the result up to the base class in every case.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the go-to-settings dialog once the user comes back having granted the permission
        // there, and continues as after a grant.
        if (mEnableMemoryUsageInSettingsDialog != null &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mEnableMemoryUsageInSettingsDialog.cancel();
            mEnableMemoryUsageInSettingsDialog = null;
            updateExternalDirs();
            openLoginOrMainActivity();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing the dialog here keeps it from outliving a stopped activity.
        dismissCustomDialog();
    }

    @Override
    protected void onDestroy() {
        dismissCustomDialog();
        super.onDestroy();
    }

    private void dismissCustomDialog() {
        if (progress != null) progress.dismiss();
    }

    /**
     * Builds an indeterminate dialog on a transparent background with no dim, so only the custom
     * layout is visible.
     */
    private void showCustomDialog() {
        progress = new ProgressDialog(this);
        progress.setCanceledOnTouchOutside(false);
        progress.setIndeterminate(true);
        progress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progress.getWindow().setDimAmount(0.0f);
        progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the back key keeps the user from dismissing the dialog while a login
                // is running.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        progress.show();
        // Set after show(), which creates the dialog's default content, so this layout replaces
        // it.
        progress.setContentView(R.layout.progress_dialog);
    }

    private void openLoginOrMainActivity() {
        boolean isOnline = NetworkUtil.isOnline();

        // A requested profile switch wins over the connectivity check and runs even when offline.
        if (getIntent().hasExtra("newProfile")) {
            changeProfile();
        } else if (isOnline) {
            startApp();
        } else {
            // When offline without a profile switch, the login screen opens instead of an
            // automatic login.
            startLoginActivity();
        }
    }

    private void changeProfile() {
        showCustomDialog();
        ProfileInfo newProfile = (ProfileInfo) getIntent().getSerializableExtra("newProfile");
        User.getInstance().login(newProfile.getServer(), new LoginData(newProfile.getLogin(),
                newProfile.getPassword()), this, new LoginListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                finish();
            }
        });
    }

    private void startApp() {
        ProfileInfo currentProfile = ProfilePrefs.getCurrentProfile();
        // A stored profile with an empty login goes straight to the login screen, with no network
        // call.
        if (currentProfile.getLogin().isEmpty()) {
            startLoginActivity();
        } else {
            showCustomDialog();
            User.getInstance().login(
                    currentProfile.getServer(),
                    new LoginData(currentProfile.getLogin(), currentProfile.getPassword()),
                    this,
                    new LoginListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            // A failed automatic login logs the user out, using the base context
                            // rather than the activity.
                            User.getInstance().logout(getBaseContext());
                        }
                    }
            );
        }
    }

    private void startLoginActivity() {
        LoginActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .start();
        finish();
    }

    private void checkExternalStoragePermissions() {
        int hasWriteExternalPermission =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If permission is missing, the flow continues in onRequestPermissionsResult; otherwise it
        // continues right away.
        if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    EXTERNAL_STORAGE_PERMISSION);
        else {
            updateExternalDirs();
            openLoginOrMainActivity();
        }
    }

    private void explainExternalStoragePermission() {

        DialogInterface.OnClickListener askAgainListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Asking again sends the result back through onRequestPermissionsResult, which may
                // bring this dialog back.
                ActivityCompat.requestPermissions(StartActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        EXTERNAL_STORAGE_PERMISSION);
            }
        };

        DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.permission_denied);

        // The rationale check returns false when the system will no longer show the request
        // dialog, so the user is sent to settings instead.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            builder.setMessage(getString(R.string.external_storage_permission_explanation))
                    .setPositiveButton(R.string.permit, askAgainListener)
                    .setNegativeButton(R.string.quit, quitListener);
            AlertDialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(false);
        } else {
            builder.setMessage(getString(R.string.external_storage_permission_through_settings))
                    .setPositiveButton(R.string.quit, quitListener)
                    .setCancelable(false);
            // Stored so that onResume can close it and go on once the permission has been granted
            // in settings.
            mEnableMemoryUsageInSettingsDialog = builder.show();
            mEnableMemoryUsageInSettingsDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void updateExternalDirs() {
        // The root folder is created before the cleanup task lists it.
        checkRootFolder();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The installed version code is passed to the task, which stores it once the cleanup
            // has run.
            new UpdateExternalDirsTask().execute(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    private void checkRootFolder() {
        File dir = new File(AutomapApplication.ROOT_FOLDER_PATH);
        // The result of mkdirs is ignored; it returns false when the folder already exists.
        dir.mkdirs();
        // An empty .nomedia file keeps media scanners from indexing files in this folder.
        File nomedia = new File(dir, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Removes cached data of servers that no longer have a profile, once per upgrade past version code 8
    private static class UpdateExternalDirsTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            int lastChangesVersionCode = Prefs.getLastChangesVersionCode();
            if (lastChangesVersionCode < 8) {
                List<ProfileInfo> profiles = ProfilePrefs.getProfiles();
                File rootFolder = new File(AutomapApplication.ROOT_FOLDER_PATH);
                if (rootFolder.exists()) {
                    for (String serverName : rootFolder.list()) {
                        File dir = new File(rootFolder + "/" + serverName);
                        // Deletes only directories whose name matches no profile's server; plain
                        // files in the root folder are left alone.
                        if (dir.isDirectory() && !haveProfileWithServer(profiles, serverName)) {
                            Utils.deleteDirectory(dir);
                        }
                    }
                }

                String layersPath = Environment.getExternalStorageDirectory().getPath() +
                        "/osmdroid/tiles/Geo4Me";
                File layersDir = new File(layersPath);
                if (layersDir.exists()) {
                    Utils.deleteDirectory(layersDir);
                }

                Integer currentVersionCode = params[0];
                // Once a version code of 8 or higher is recorded, later launches skip this block.
                Prefs.setLastChangesVersionCode(currentVersionCode);
            }

            return null;
        }
    }

    private static boolean haveProfileWithServer(List<ProfileInfo> profiles, String serverName) {
        for (ProfileInfo info : profiles) {
            // Directory names are compared with each server as returned by Utils.withoutUrlScheme.
            if (Utils.withoutUrlScheme(info.getServer()).equals(serverName))
                return true;
        }
        return false;
    }

    // Maps the screen size class and density to a size bucket stored in prefs
    private void setScreenDpi() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenDpi = dm.densityDpi;
        // The masked value is the platform's size class: 1 small, 2 normal, 3 large, 4 xlarge.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The checks run in order, and later ones overwrite earlier ones. A normal screen at 480
        // dpi becomes 6 and keeps it. A large screen at 320 dpi becomes 4.
        if (screenSize <= 4 && screenDpi >= DisplayMetrics.DENSITY_XXHIGH) {
            screenSize = 6;
        }
        if (screenSize <= 4 && screenDpi >= DisplayMetrics.DENSITY_400) {
            screenSize = 5;
        }
        if (screenSize <= 3 && screenDpi >= DisplayMetrics.DENSITY_XHIGH) {
            screenSize = 4;
        }
        // A normal screen at 320 dpi was already raised to 4 above, so it is not caught by the
        // size check here; any screen at 240 dpi or less falls to 2.
        if (screenSize == 2 || screenDpi <= DisplayMetrics.DENSITY_HIGH) {
            screenSize = 2;
        }
        if (screenDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            // At 160 dpi or less the bucket is 1, whatever the size class.
            screenSize = 1;
        }

        Prefs.setScreenSize(screenSize);
    }
}
