/*
 * Keeps the access token in memory, stores it in Prefs as JSON and gets new tokens from the
 * server. getToken loads the stored token on first use, then calls refreshToken(true) so an
 * expired token is renewed before it is returned; refreshToken(false) forces a renewal. Renewal
 * sends the refresh value, or logs in again with the current profile's credentials when there is
 * no token or the server answers the refresh as not found. getToken, setToken and clearToken guard
 * the field with a read-write lock, and refreshToken is synchronized so that refreshes run one at
 * a time.
 */
package com.draralor.automap.network;

import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.ConnectionException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.exceptions.UnauthorizedException;
import com.draralor.automap.exceptions.UnknownServerException;
import com.draralor.automap.models.LoginData;
import com.draralor.automap.models.Token;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.DateTypeAdapter;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

/**
 * Manage user token (set/ get/ refresh it, etc)
 */
public class TokenManager {
    private static final String LOG_TAG = TokenManager.class.getSimpleName();
    /**
     * Null means not loaded yet or cleared; getToken then loads it from Prefs again.
     */
    private static Token token = null;

    private static final ReentrantReadWriteLock tokenLock = new ReentrantReadWriteLock();
    private static final Lock readLock = tokenLock.readLock();
    private static final Lock writeLock = tokenLock.writeLock();

    /**
     * Returns whatever the field holds after the refresh attempt. Refresh failures are only
     * logged, so the caller can get an expired token or null.
     */
    public static Token getToken() {
        readLock.lock();
        if (token == null) {
            readLock.unlock();
            writeLock.lock();
            try {
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, new DateTypeAdapter())
                        .create();
                // The Date adapter is registered so Token's date fields deserialize. Any failure
                // is logged and leaves the field as it was.
                token = gson.fromJson(Prefs.getToken(), Token.class);
            } catch (Exception e) {
                Utils.logCrashlyticsWithUserinfo(e);
            } finally {
                writeLock.unlock();
            }
            // re-acquire the read lock released above so the unlock below is balanced
            readLock.lock();
        }
        readLock.unlock();
        Token result;
        try {
            // With checkDate set to true, the network is used only when the token's refresh date
            // has passed.
            refreshToken(true);
        } catch (Exception e) {
            Utils.logCrashlyticsWithUserinfo(e);
        } finally {
            readLock.lock();
            result = token;
            readLock.unlock();
        }
        return result;
    }

    /**
     * The in-memory value and the saved JSON are both changed while the write lock is held.
     */
    public static void setToken(Token newToken) {
        writeLock.lock();
        try {
            token = newToken;
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateTypeAdapter())
                    .create();
            Prefs.setToken(gson.toJson(token));
        } catch (Exception e) {
            Utils.logCrashlyticsWithUserinfo(e);
        } finally {
            writeLock.unlock();
        }
    }

    public static void clearToken() {
        tokenLock.writeLock().lock();
        try {
            token = null;
            Prefs.removeToken();
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            tokenLock.writeLock().unlock();
        }
    }
    
    /**
     * Three cases: a token with checkDate set and a refresh date not yet passed does nothing; any
     * other present token is renewed with its refresh value; no token at all triggers a login.
     * Network and parsing exceptions propagate to the caller.
     */
    public static synchronized void refreshToken(boolean checkDate) throws Exception {
        if (token != null) {
            if (!checkDate || isTokenTimeEnded(token)) {
                String refreshToken = token.getRefreshValue();
                Response response = getNewToken(refreshToken);
                setToken(responseToToken(response));
            }
        } else {
            Response response = getNewToken(null);
            setToken(responseToToken(response));
        }
    }

    /**
     * The token counts as expired only once the current time is strictly after getDateRefresh.
     */
    private static boolean isTokenTimeEnded(Token token) {
        Calendar now = Calendar.getInstance();

        Calendar tokenTimeEnd = Calendar.getInstance();
        tokenTimeEnd.setTime(token.getDateRefresh());
        return now.after(tokenTimeEnd);
    }


    /**
     * Runs the request on a single-thread executor and blocks on get, so the calling thread waits
     * for the answer. Failures inside call reach the caller wrapped in ExecutionException.
     * shutdown after execute lets the worker thread end once the task is done.
     */
    private static Response getNewToken(final @Nullable String refreshToken) throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        FutureTask<Response> futureTask = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                Response response;
                if (refreshToken == null) {
                    response = loginPrefsData();
                } else {
                    try {
                        response = Api.getService().refreshToken(refreshToken);
                    } catch (ResourcesNotFoundedException e) {
                        // refresh token is unknown to the server, log in again
                        response = loginPrefsData();
                    }
                }
                return response;
            }
        });
        executor.execute(futureTask);
        executor.shutdown();
        return futureTask.get();
    }

    /**
     * Sends the current profile's login and password along with the default locale's language
     * code.
     */
    private static Response loginPrefsData() throws NoHttpResponseException, ConnectionException, UnauthorizedException, UnknownServerException, ResourcesNotFoundedException, NoConnectionException, AccessDeniedException {
        LoginData loginData = new LoginData(ProfilePrefs.getCurrentProfile().getLogin(), ProfilePrefs.getCurrentProfile().getPassword());
        return Api.getService().login(loginData, Locale.getDefault().getLanguage());
    }


    /**
     * Reads the body as text and requires the keys "token", "refreshToken" and "ttl"; a missing
     * key throws JSONException. A null response yields a null token.
     */
    private static Token responseToToken(Response response) throws IOException, JSONException {
        Token token;
        if (response == null) {
            Crashlytics.logException(new Exception("Null response. Resulting null token could be saved sooner in setToken(), that is dangerous."));
            token = null;
        } else {
            String json = Utils.convertStreamToString(response.getBody().in());
            JSONObject jsonToken = new JSONObject(json);
            token = new Token(jsonToken.getString("token"), jsonToken.getString("refreshToken"), jsonToken.getInt("ttl"));
        }
        return token;
    }

}
