/*
 * Reacts to connectivity broadcasts by timing outages, reconnecting the WebSocket and refreshing
 * the map after a long outage. Its state is static, so it is shared by every receiver instance:
 * the MainActivity set through setMainActivityHandler and the time the connection was lost.
 * Nothing happens until an activity has been set.
 */
package com.draralor.automap.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.webSocket.WebSocket;

import de.tavendo.autobahn.WebSocketException;

import java.util.Date;

/**
 * При увеличении/ уменьшении сети (к примеру, отключение/ включение Wi-Fi)
 * для автоматического переподключения к серверу с WebSocket-ом.
 *
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = NetworkChangeReceiver.class.getSimpleName();
    private static MainActivity activity;
    private static Long sTimeLost;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        changeConnection(context);
    }

    private void changeConnection(Context context) {
        if (activity != null) {
            // Only TYPE_NOT_CONNECTED counts as a loss; every other status is treated as regaining
            // the connection.
            Integer status = NetworkUtil.getConnectivityStatus(context);
            // 0 - нет подключения к сети
            if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
                Toast.makeText(activity, NetworkUtil.getConnectivityStatusString(context), Toast.LENGTH_SHORT).show();
                onLostConnection();
            } else {
                onGetConnection();
            }
        }
    }

    /**
     * The WebSocket is reconnected only when it has not been killed and is not already connected.
     * The map data is refreshed if the outage lasted more than a minute; for example, a loss at t
     * and a regain at t + 90000 ms gives 90000 > 60000, so it refreshes. Clearing sTimeLost
     * afterwards means a further regain broadcast with no loss in between does not refresh again.
     */
    private void onGetConnection() {
        if (!WebSocket.isKilled() && !WebSocket.getConnection().isConnected()) {
            reconnectWS();
        }
        Long timeGet = new Date().getTime();
        if (sTimeLost != null) {
            Long timeWithoutConnection = timeGet - sTimeLost;
            Long refreshInterval = 60000L;
            if (timeWithoutConnection > refreshInterval) {
                if (activity != null) {
                    MapFragment mapFragment = activity.getMapFragment();
                    mapFragment.refreshData();
                }
            }
        }
        sTimeLost = null;
    }

    private void onLostConnection() {
        // Each loss broadcast overwrites the time, so the outage is measured from the latest loss
        // notice.
        sTimeLost = new Date().getTime();
    }

    private void reconnectWS() {
        try {
            WebSocket.reconnect();
        } catch (WebSocketException e) {
            // The reconnect failure is logged and not rethrown, so onReceive still returns
            // normally.
            Crashlytics.logException(e);
        }
    }

    public void setMainActivityHandler(MainActivity passParent) {
        activity = passParent;
    }
}
