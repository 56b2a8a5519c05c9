/*
 * Parses one incoming WebSocket text message off the UI thread and routes it by its command field:
 * car updates go to the map fragment's cars renderer, and event updates are turned by Gson into
 * Event objects and added to the events store. Messages with any other command are ignored, and
 * JSON errors are logged to Crashlytics rather than thrown.
 */
package com.draralor.automap.webSocket;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.stores.Events;
import com.draralor.automap.stores.StoreManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesWebSocketTask extends AsyncTask<String, Object, Void> {

    private MapFragment mMapFragment;
    private Events mEventStore;

    public GetMessagesWebSocketTask(MapFragment mapFragment) {
        mEventStore = (Events) StoreManager.getInstance().getStore(Stores.EVENTS);
        mMapFragment = mapFragment;
    }

    @Override
    protected Void doInBackground(String... messages) {
        JSONObject inputJson;
        try {
            // Only the first argument is read, so execute is expected to pass exactly one message
            // string.
            inputJson = new JSONObject(messages[0]);

            if (inputJson.getString(WebSocket.WS_COMMAND).equals("CAR_UPDATES"))
                mMapFragment.getCarsRenderer().applyCarsUpdates(inputJson);
            else if (inputJson.getString(WebSocket.WS_COMMAND).equals("EVENT_UPDATES"))
                prepareEventUpdate(inputJson);

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    private void prepareEventUpdate(JSONObject jsonObject) throws JSONException {
        JSONArray eventsJsonArray = jsonObject.getJSONArray(WebSocket.WS_DATA);
        Gson gson = new Gson();
        List<Event> newEvents = gson.fromJson(String.valueOf(eventsJsonArray), new TypeToken<List<Event>>() {
        }.getType());

        // New events are appended to the list that getAll returns, so repeated updates accumulate,
        // and nothing here removes duplicates.
        mEventStore.getAll().addAll(newEvents);
    }

}
