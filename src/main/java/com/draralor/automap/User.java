package com.draralor.automap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.draralor.automap.activities.LoginActivity_;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.StartActivity_;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.UnauthorizedException;
import com.draralor.automap.models.LoginData;
import com.draralor.automap.models.Profile;
import com.draralor.automap.models.Token;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.AllStoresIsReadyListener;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Utils;
import com.draralor.automap.utils.service.Configurations;
import com.draralor.automap.utils.service.IconKitchen;
import com.draralor.automap.webSocket.WebSocket;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import retrofit.client.Response;

/**
 * The logged-in user: logs in to a server, keeps the user's profile, logs out and switches
 * profiles.
 */
public class User {
    private static final String LOG_TAG = User.class.getSimpleName();

    /**
     * Stores the map reads on the UI thread once it opens (Cars needs Icons, Groups needs Cars).
     */
    private static final Stores[] MAP_STORES = {Stores.ICONS, Stores.CARS, Stores.GROUPS,
            Stores.ORGANIZATIONS, Stores.EVENTS};

    private static final User sInstance = new User();

    private Profile mProfile;

    private User() {
    }

    public static User getInstance() {
        return sInstance;
    }

    public Profile getProfile() {
        return mProfile;
    }

    /**
     * The server of the current profile, "" before the first login of the process.
     */
    public String GetServer() {
        return ProfilePrefs.CURRENT_SERVER;
    }

    /**
     * " host:8080/ " gives "http://host:8080". An empty address stays empty.
     */
    public static String prepareServerUrl(String rawUrl) {
        String url = rawUrl.trim();
        if (!url.isEmpty() && !url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            url = "http://" + url;
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Shows a toast naming the first empty field.
     */
    public static boolean checkFieldsValid(String server, String login, String password, Activity activity) {
        int message = 0;
        if (server.isEmpty()) {
            message = R.string.user_enter_server;
        } else if (login.isEmpty()) {
            message = R.string.user_enter_login;
        } else if (password.isEmpty()) {
            message = R.string.user_enter_password;
        }
        if (message != 0) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Runs in the background: logs in, makes the profile current and saved, loads the server's
     * config, the user's profile and the stores of the map, then opens MainActivity as the only
     * activity. A failure is shown as a toast. The listener is called on the UI thread.
     */
    public void login(final String server, final LoginData loginData, final Activity activity,
                      final LoginListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logIn(server, loginData);
                } catch (Exception e) {
                    onLoginFailed(e, activity, listener);
                    return;
                }
                loadStoresAndStart(activity, listener);
            }
        }).start();
    }

    private void logIn(String server, LoginData loginData) throws Exception {
        // getServiceForLogin builds its service only when none is cached.
        Api.deleteService();
        Response response = Api.getServiceForLogin(server).login(loginData, Locale.getDefault().getLanguage());
        JSONObject json = new JSONObject(Utils.convertStreamToString(response.getBody().in()));
        Token token = new Token(json.getString(Token.TOKEN), json.getString(Token.REFRESH_TOKEN), json.getInt(Token.TTL));

        saveProfile(server, loginData);
        TokenManager.setToken(token);
        // The next service is built for the server just made current.
        Api.deleteService();
        Metrics.Methods.updateUserData(loginData, server);

        Configurations.getInstance().getConfig();
        mProfile = Api.getService().getProfile(token.getValue());
    }

    /**
     * A profile already saved for this login and server keeps its full name and map area.
     */
    private void saveProfile(String server, LoginData loginData) {
        ProfileInfo profile = new ProfileInfo(server, loginData.getLogin(), loginData.getPassword());
        List<ProfileInfo> profiles = ProfilePrefs.getProfiles();
        int index = profiles.indexOf(profile);
        if (index >= 0) {
            profile.setFio(profiles.get(index).getFio());
            profile.setBoundingBox(profiles.get(index).getBoundingBox());
            profiles.set(index, profile);
        } else {
            profiles.add(profile);
        }
        ProfilePrefs.saveProfiles(profiles);
        ProfilePrefs.setCurrentProfile(profile);
    }

    private void loadStoresAndStart(final Activity activity, final LoginListener listener) {
        final StoreManager storeManager = StoreManager.getInstance();
        storeManager.setAllStoresIsReadyListener(new AllStoresIsReadyListener() {
            @Override
            public void onReady() {
                // Called on a store thread, so the icons are cooked there before the map opens.
                storeManager.removeAllStoresIsReadyListener();
                IconKitchen.INSTANCE.cook();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        listener.onSuccess();
                    }
                });
            }
        });
        storeManager.preloadStores(MAP_STORES);
    }

    private void onLoginFailed(Exception e, final Activity activity, final LoginListener listener) {
        Log.w(LOG_TAG, "login failed", e);
        final int message;
        if (e instanceof UnauthorizedException || e instanceof AccessDeniedException) {
            message = R.string.user_wrong_login_or_password;
        } else if (e instanceof NoConnectionException) {
            message = R.string.no_connection;
        } else {
            message = R.string.server_is_not_available;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                listener.onFailure();
            }
        });
    }

    /**
     * Ends the session and opens the login screen as the only activity. The saved profiles stay.
     */
    public void logout(Context context) {
        TokenManager.clearToken();
        WebSocket.disconnect();
        StoreManager.getInstance().clearStores();
        ProfilePrefs.setCurrentProfile(null);
        mProfile = null;
        LoginActivity_.intent(context)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .start();
    }

    /**
     * StartActivity logs in with the given profile as the only activity.
     */
    public void changeProfile(ProfileInfo profileInfo, Activity activity) {
        StartActivity_.intent(activity)
                .extra("newProfile", (Serializable) profileInfo)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .start();
    }
}
