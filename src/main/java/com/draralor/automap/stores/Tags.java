/*
 * Loads tags from the API and counts, per tag, how many cached cars are marked active and
 * inactive. fetch indexes the tags by id, takes the cars store through StoreManager and adds to
 * counters on the Tag objects. It then replaces the list. getById answers from the map instead of
 * scanning the list.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.Tag;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.HashMap;
import java.util.List;

public class Tags extends Store<Tag> {

    /**
     * Holds the same Tag objects as the list, so counts added through the map are seen from the
     * list as well.
     */
    HashMap<Long, Tag> mTagsMap;

    protected Tags(Context context) {
        super(context);
    }

    @Override
    public void fetch() {
        try {
            Token token = TokenManager.getToken();
            List<Tag> tagsList = Api.getService().getTags(token.getValue());
            mTagsMap = new HashMap<>();
            for (Tag tag : tagsList) {
                mTagsMap.put(tag.getId(), tag);
            }
            // If the cars store is not ready, getStore fetches it and blocks this thread until it
            // is.
            Store carsStore = StoreManager.getInstance().getStore(Stores.CARS);
            List<Car> allCars = carsStore.getAll();
            for (Car car : allCars) {
                // Active state 1 counts as active and 0 as inactive. Cars with any other state are
                // counted in neither, nor are tag ids that the fetched list lacks.
                if (car.getActiveState() == 1){
                    for (long id : car.getTagsIds())
                      if (mTagsMap.containsKey(id)) mTagsMap.get(id).taggedActiveCars++;
                }else
                if (car.getActiveState() == 0){
                    for (long id : car.getTagsIds())
                        if (mTagsMap.containsKey(id)) mTagsMap.get(id).taggedUnactiveCars++;
                }
            }
            // The list is replaced only after counting has finished; on an exception the earlier
            // tags stay.
            clear();
            addAll(tagsList);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public Tag getById(Long id) {
        // A map lookup by id, which gives null before the store is ready or for an unknown id.
        return getReady() ? mTagsMap.get(id) : null;
    }

}
