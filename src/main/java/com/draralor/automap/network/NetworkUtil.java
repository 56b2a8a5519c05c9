/*
 * Answers connectivity and GPS questions from Android system services. isOnline and isGPSEnabled
 * use the application context from AutomapApplication, while the other two take a context from the
 * caller. getConnectivityStatusString builds its text on getConnectivityStatus, so both agree on
 * how a network is classified.
 */
package com.draralor.automap.network;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;

/**
 * State of the network and of the GPS.
 */
public class NetworkUtil {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public static boolean isOnline() {
        return getConnectivityStatus(AutomapApplication.get()) != TYPE_NOT_CONNECTED;
    }

    public static boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) AutomapApplication.get()
                .getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider; having network-based location enabled does not make this
        // true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * TYPE_NOT_CONNECTED without a connected network, TYPE_MOBILE on mobile data, TYPE_WIFI on
     * Wi-Fi and any other connected network.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, and a network can be
        // present but still connecting, so both cases count as not connected.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        return activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE ? TYPE_MOBILE : TYPE_WIFI;
    }

    public static String getConnectivityStatusString(Context context) {
        switch (getConnectivityStatus(context)) {
            case TYPE_WIFI:
                return "Wi-Fi";
            case TYPE_MOBILE:
                return "Mobile data";
            // Reached for TYPE_NOT_CONNECTED. Only this text is a localized resource; the other
            // two are fixed English strings.
            default:
                return context.getString(R.string.no_connection);
        }
    }
}
