package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.EventType;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.Locale;

public class EventsTypes extends Store<EventType> {
    protected EventsTypes(Context context) {
        super(context);
    }

    /**
     * Event types are requested in the device language code, such as "en". On failure the
     * previous list stays and the error is logged.
     */
    @Override
    public void fetch() {
        try {
            Token token = TokenManager.getToken();
            _list = Api.getService().getEventTypes(token.getValue(), Locale.getDefault().getLanguage());
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
