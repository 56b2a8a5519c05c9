/*
 * Store of car models: fetch asks the API with the current token's value and replaces the
 * inherited _list with the answer.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.CarModel;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

public class CarModels extends Store<CarModel> {
    protected CarModels(Context context) {
        super(context);
    }

    /**
     * On failure the previous list is kept.
     */
    @Override
    public void fetch() {
        try {
            Token token = TokenManager.getToken();
            // _list is assigned only after the call returns a result.
            _list = Api.getService().getCarModels(token.getValue());
        } catch (Exception e) {
            // The error is not rethrown, so callers of fetch see none.
            Crashlytics.logException(e);
        }
    }
}
