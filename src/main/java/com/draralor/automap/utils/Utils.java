package com.draralor.automap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.profile.ProfilePrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Static helpers: streams, files of the per-server cache, screen and keyboard.
 */
public class Utils {
    /**
     * "<package>/<version> (Android <release>; <model>)".
     */
    public static String getUserAgent() {
        Context context = AutomapApplication.get();
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
        return context.getPackageName() + "/" + version
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            is.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * Logs the exception together with the server the user works with.
     */
    public static void logCrashlyticsWithUserinfo(Exception e) {
        Crashlytics.log("server: " + ProfilePrefs.CURRENT_SERVER);
        Crashlytics.logException(e);
    }

    /**
     * True when the system found that the active network is behind a captive portal (a Wi-Fi
     * that redirects every request to its login page). The system's own probe decides, so no
     * outside host is needed here.
     */
    public static boolean isWalledGardenWifi() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) AutomapApplication.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }

    /**
     * Directory of the cached data of a server: ROOT_FOLDER_PATH/<server without scheme>.
     */
    public static String getServerExternalDir(String server) {
        return AutomapApplication.ROOT_FOLDER_PATH + "/" + withoutUrlScheme(server);
    }

    /**
     * Directory of one state of one car icon of the current server.
     */
    public static String getIconDirPath(int iconId, int iconState) {
        return getServerExternalDir(ProfilePrefs.CURRENT_SERVER) + "/icons/" + iconId + "/" + iconState;
    }

    /**
     * The icon file that IconKitchen writes into getIconDirPath.
     */
    public static String getIconPath(int iconId, int iconState) {
        return getIconDirPath(iconId, iconState) + "/icon.png";
    }

    /**
     * "http://host:8080/path" gives "host:8080/path".
     */
    public static String withoutUrlScheme(String url) {
        return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
    }

    /**
     * Phone layout: the smallest screen width is under 600dp, or a tablet is held in portrait.
     */
    public static boolean inHandsetMode() {
        return AutomapApplication.get().getResources().getConfiguration().smallestScreenWidthDp < 600 || !isLandscape();
    }

    public static boolean isLandscape() {
        return AutomapApplication.get().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dpToPixels(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * The input method manager keeps the last focused views; once a fragment's views are
     * detached those references leak them. Drops the references to detached views.
     */
    public static void fixInputMethodManager(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (String name : new String[]{"mCurRootView", "mServedView", "mNextServedView"}) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(imm);
                if (value instanceof View && ((View) value).getWindowToken() == null) {
                    field.set(imm, null);
                }
            } catch (Exception ignored) {
                // the field does not exist in this Android version
            }
        }
    }

    /**
     * Draws a laid-out view into a new bitmap of its size.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Deletes the directory with everything in it.
     */
    public static void deleteDirectory(File dir) {
        clearDirectory(dir, true);
    }

    /**
     * Deletes everything in the directory, and the directory itself if deleteDirItself.
     */
    public static void clearDirectory(File dir, boolean deleteDirItself) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDirectory(file, true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteDirItself) {
            dir.delete();
        }
    }
}
