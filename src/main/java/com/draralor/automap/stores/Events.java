/*
 * Store of the latest events, fetched with the current token and the device's default language
 * code; getEventsByGlonassId filters them to one glonass id.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Events extends Store<Event> {
    protected Events(Context context) {
        super(context);
    }

    @Override
    public void fetch() {
        try {
            Token token = TokenManager.getToken();
            // If the token lookup or request throws, the exception is logged and _list keeps its
            // previous contents.
            _list = Api.getService().getLastEvents(token.getValue(), Locale.getDefault().getLanguage());
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public List<Event> getEventsByGlonassId(Long id) {
        // Returns a new list in store order; it is empty when no event matches.
        List<Event> events = new ArrayList<Event>();
        for (Event event : _list) {
            if (event.getGlonassId().equals(id)){
                events.add(event);
            }
        }
        return events;
    }
}
