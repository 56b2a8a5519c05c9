/*
 * Store of groups. fetch loads them, and complete, which reads the Cars store that dependsOn
 * lists, fills each group's total, active and inactive car counts. A car with a last-update time
 * counts as active when that time is within Prefs.getStayActive() of the current
 * System.currentTimeMillis(), and as inactive otherwise. A car with no last-update time adds only
 * to the total.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

public class Groups extends Store<Group> {
    private static final List<Stores> depends = new ArrayList<Stores>();

    static{
        depends.add(Stores.CARS);
    }
    protected Groups(Context context) {
        super(context);
    }

    public List<Group> getGroupsByOrgId(Long orgId){
        List<Group> groups = new ArrayList<Group>();
        for (Group group : _list) {
            if(group.getOrganizationId().equals(orgId)){
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Collects ids of groups whose selected flag is set, in store order.
     */
    public List<Long> getSelectedGroupsId(){
        List<Long> groupsId = new ArrayList<Long>();
        for (Group group : _list) {
            if (group.isSelected()) {
                groupsId.add(group.getId());
            }
        }
        return groupsId;
    }

    @Override
    public void fetch() {
        try {
            Token token = TokenManager.getToken();
            _list = Api.getService().getAllGroups(token.getValue());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public List<Stores> dependsOn() {
        return depends;
    }

    @Override
    public void complete() {

        int len = _list.size();
        // Read once per completion and compared directly with a millisecond difference, so it is
        // in the same unit as the cars' last-update times.
        long stayActive = Prefs.getStayActive();

        // пробегаемся по всем группам и для каждой считаем, сколько в ней машин
        Cars carsStore = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
        for (int i = 0; i < len; i++) {
            List<Car> cars = carsStore.getCarsByGroupId(_list.get(i).getId());
            // Counts every car, so total can exceed active plus inactive when some cars have no
            // last-update time.
            int intTotal = cars.size(); // всего
            int intInactive = 0;    // потеряны
            int intActive = 0;  // активны
            for (Car c : cars) {
                Long last_update = c.getLastUpdate();
                if (last_update != null) {
                    long dtCurrent = System.currentTimeMillis();
                    // Example: with stayActive 600000, a car last updated 300000 ms ago is active
                    // and one updated 900000 ms ago is inactive.
                    if(dtCurrent - last_update <= stayActive) {
                        ++intActive;
                        continue;
                    }
                    ++intInactive;
                }
            }

            _list.get(i).setInactive(intInactive);
            _list.get(i).setActive(intActive);
            _list.get(i).setTotal(intTotal);
        }

        super.complete();
    }

    /**
     * Results follow store order, not the order of groupsId. An id repeated in groupsId adds the
     * same group again.
     */
    public List<Group> getGroupsByGroupsIds(List<Long> groupsId) {
        List<Group> groups = new ArrayList<Group>();
        for (Group group : _list) {
            for (Long id : groupsId) {
                if(group.getId().equals(id)){
                    groups.add(group);
                }
            }
        }
        return groups;
    }
}
