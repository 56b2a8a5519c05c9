/*
 * Counts each organization's cars and active cars from the car store and writes both numbers onto
 * the organization objects. It then records when this ran.
 */
package com.draralor.automap.utils.service;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;

import java.util.List;

public class OrgCars {

    public void countUp() {
        Store organizationsStore = StoreManager.getInstance().getStore( Stores.ORGANIZATIONS);
        List<Organization> organizations = organizationsStore.getAll();

        Cars carStore = (Cars) StoreManager.getInstance().getStore( Stores.CARS);
        for (Organization organization : organizations) {
            List<Car> orgCars = carStore.getCarsByOrgId(organization.getId());
            int total = orgCars.size();
            int active = 0;
            for (Car car : orgCars) {
                // Only state 1 counts as active, so states 1, 0, 1, 2 give total 4 and active 2.
                if(car.getActiveState()==1)active++;
            }
            organization.setActive(active);
            organization.setTotal(total);
        }
        // Stored in seconds, the unit getOrgsLastUpdateTime documents.
        Prefs.setOrgsLastUpdateTime(System.currentTimeMillis()/1000L);
    }
}
