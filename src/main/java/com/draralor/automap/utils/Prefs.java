package com.draralor.automap.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.draralor.automap.models.Token;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Static accessors for the private "settings" preferences file. Every method except
 * getPrefs(Context) reads mContext, so setContext must run first. All setters use apply(), which
 * updates the in-memory values at once and writes to disk in the background.
 */
public class Prefs {

    private static final String PREFS_FILE = "settings";

    public static final String TOKEN = "token";
    public static final String LOADING_PROCESS = "loading_process";
    public static final String GET_CARS = "get_cars";
    public static final String CARS_UPDATE_TIME = "cars_update_time";
    public static final String STAY_ACTIVE = "stay_active";
    public static final String SCREEN_SIZE = "screen_size";
    public static final String SCREEN_DPI = "screen_dpi";
    public static final String SHOW_INACTIVE_CARS = "show_inactive_checkbox";
    public static final String ORGS_LAST_UPDATE_TIME = "orgs_last_update_time";
    public static final String ORGANIZATIONS_CHECKBOX = "organizations_checkbox";
    public static final String USER_LEARNED_DRAWER = "navigation_drawer_learned";
    public static final String LAST_CHANGES_VERSION = "last_changes_version";

    private static final String ICON_LIST_E_TAG = "icon_list_e_tag";

    private static Token token = null;
    private static ReentrantReadWriteLock tokenLock = new ReentrantReadWriteLock();

    public static Context mContext = null;

    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * Uses the static context; it is null until setContext is called.
     */
    private static SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE );
    }

    /**
     * Получаем флаг загрузки положения автомобилей.
     *
     * @return int
     */
    public static int getGetCars() {
        // Returns 0 when the key was never written.
        return getPrefs().getInt(GET_CARS, 0);
    }

    /**
     * Изменяет флаг загрузки положения автомобилей.
     *
     * @param get_cars
     */
    public static void setGetCars(int get_cars) {
        getPrefs().edit().putInt(GET_CARS, get_cars).apply();
    }

    /**
     * Получает множитель масштаба иконок для экрана устройства.
     *
     * @return int
     */
    public static int getScreenSize() {
        // Icon scale multiplier used by IconKitchen, for example 2 doubles both sides of each
        // icon. Returns 0 until setScreenSize has stored a value.
        return getPrefs(mContext).getInt(SCREEN_SIZE, 0);
    }

    public static void setScreenSize(int screen_size) {
        getPrefs().edit().putInt(SCREEN_SIZE, screen_size).apply();
    }

    public static int getScreenDpi() {
        return getPrefs().getInt(SCREEN_DPI, 0);
    }

    public static void setScreenDpi(int screen_dpi) {
        getPrefs().edit().putInt(SCREEN_DPI, screen_dpi).apply();
    }

    /**
     * get stay active period from server config
     * @return long - time in millis
     */
    public static long getStayActive() {
        // Configurations stores this in milliseconds, converted from the server's minutes. Returns
        // 0 until the config is loaded.
        return getPrefs().getLong(STAY_ACTIVE, 0);
    }

    /**
     * set stay active period
     * @param stay_active long - time in millis
     */
    public static void setStayActive(long stay_active) {
        getPrefs().edit().putLong(STAY_ACTIVE, stay_active).apply();
    }

    /**
     * Время через которое нужно просто обновить состояние машин в интерфейсе.
     * @return long
     */
    public static long getCarsUpdateTime() {
        // Stored exactly as the server sends it, with no unit conversion. Returns 30 until the
        // config is loaded.
        return getPrefs().getLong(CARS_UPDATE_TIME, 30);
    }

    /**
     * Сохранить время через которое нужно просто обновить состояние машин.
     * @param update_time long
     */
    public static void setCarsUpdateTime(long update_time) {
        getPrefs().edit().putLong(CARS_UPDATE_TIME, update_time).apply();
    }

    /**
     * Время последнего обновления данных по Организациям и их машинам.
     * @return long - время в секундах.
     */
    public static long getOrgsLastUpdateTime() {
        // OrgCars writes this in seconds. A value of 0 means no recount has run yet.
        return getPrefs().getLong(ORGS_LAST_UPDATE_TIME, 0);
    }

    /**
     * Установка времени последнего обновления данных по Организациям и их машинам.
     * @param updated_time long - время в секундах.
     */
    public static void setOrgsLastUpdateTime(long updated_time) {
        getPrefs().edit().putLong(ORGS_LAST_UPDATE_TIME, updated_time).apply();
    }

    /**
     * Изменение флага загрузки.
     * @param loading_process
     */
    public static void setLoadingProcess(boolean loading_process){
        getPrefs().edit().putBoolean(LOADING_PROCESS, loading_process).apply();
    }

    /**
     * Получить флаг загрузки.
     * @return boolean
     */
    public static boolean getLoadingProcess(){
        return getPrefs().getBoolean(LOADING_PROCESS, false);
    }

    /**
     * Отображать или нет на карте машины не участвующие в мониторинге.
     * @return true - отображать.
     */
    public static boolean getShowInactiveCars() {
        // Defaults to true, so inactive cars are shown until the user turns them off.
        return getPrefs().getBoolean(SHOW_INACTIVE_CARS, true);
    }

    /**
     * Отображать или нет на карте машины не участвующие в мониторинге.
     * @param val
     */
    public static void setShowInactiveCars(boolean val) {
        getPrefs().edit().putBoolean(SHOW_INACTIVE_CARS, val).apply();
    }

    public static int getLastChangesVersionCode(){
        // Defaults to 1 when no version code has been saved.
        return getPrefs().getInt(LAST_CHANGES_VERSION, 1);
    }

    public static void setLastChangesVersionCode(int version_code) {
        getPrefs().edit().putInt(LAST_CHANGES_VERSION, version_code).apply();
    }

    public static String getToken() {
        // Returns null when no token is stored or after removeToken.
        return getPrefs().getString(TOKEN, null);
    }

    public static void setToken(String token) {
        getPrefs().edit().putString(TOKEN, token).apply();
    }

    public static void removeToken() {
        getPrefs().edit().remove(TOKEN).apply();
    }

    /**
     * Returns 0L when nothing is stored, and never null. IconKitchen compares this value with
     * equals().
     */
    public static Long getETag() {
        return getPrefs().getLong(ICON_LIST_E_TAG, 0L);
    }

    public static void setETag(Long eTag) {
        // eTag is unboxed here, so it must not be null. IconKitchen only passes non-null values.
        getPrefs().edit().putLong(ICON_LIST_E_TAG, eTag).apply();
    }
}
