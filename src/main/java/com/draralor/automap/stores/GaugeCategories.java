package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.models.GaugeCategory;
import com.draralor.automap.models.Token;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.Locale;

public class GaugeCategories extends Store<GaugeCategory> {
    protected GaugeCategories(Context context) {
        super(context);
    }

    /**
     * Categories are requested in the device language code. On failure the previous list stays
     * and the error is logged.
     */
    @Override
    public void fetch() {
        try {
            Token token = TokenManager.getToken();
            _list = Api.getService().getGaugeCategories(token.getValue(), Locale.getDefault().getLanguage());
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
