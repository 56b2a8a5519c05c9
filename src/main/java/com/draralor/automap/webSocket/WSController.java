/*
 * Sends car subscription requests over the shared static WebSocket and hands each incoming message
 * to a new GetMessagesWebSocketTask bound to the map fragment. Only the most recently started task
 * is remembered, so cancelExecutingGetMessage reaches that one alone.
 */
package com.draralor.automap.webSocket;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.fragments.MapFragment;

import de.tavendo.autobahn.WebSocketConnection;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSController {

    private static final String LOG_TAG = "WSController";

    private GetMessagesWebSocketTask mGetMessagesWebSocketTask;
    private MapFragment mMapFragment;

    public WSController(MapFragment mapFragment) {
        mMapFragment = mapFragment;
    }

    public void subscribeCarsToWs(Set<Long> glonassIDsSet) {
        if (WebSocket.isWSConnected()) {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                // Locking on the set itself keeps callers that synchronize on the same set from
                // changing it during iteration.
                synchronized (glonassIDsSet) {
                    for (Long glonassId : glonassIDsSet) {
                        jsonArray.put(glonassId);
                    }
                }

                jsonObject.put(WebSocket.WS_DATA, jsonArray);
                // For IDs 12 and 34 the message is
                // {"data":[12,34],"command":"SET_OBSERVABLE_CARS"}, though key order may differ.
                jsonObject.put(WebSocket.WS_COMMAND, "SET_OBSERVABLE_CARS");
                final String carsToSubscribe = jsonObject.toString();

                final WebSocketConnection connection = WebSocket.getConnection();
                // Connection state is checked again after the payload is built, because the static
                // connection can be dropped or killed in between.
                if (connection != null && !WebSocket.isKilled() && WebSocket.isWSConnected())
                    try {
                        connection.sendTextMessage(carsToSubscribe);
                    } catch (NullPointerException npe) {
                    }
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }
    }

    public void executeGetMessage(String mWebSocketMessage) {
        mGetMessagesWebSocketTask = new GetMessagesWebSocketTask(mMapFragment);
        mGetMessagesWebSocketTask.execute(mWebSocketMessage);
    }

    public void cancelExecutingGetMessage() {
        if (mGetMessagesWebSocketTask != null) {
            // Passing false lets a doInBackground that is already running finish, while a task not
            // yet started will not run.
            mGetMessagesWebSocketTask.cancel(false);
        }
    }

}
