/*
 * Derives car counts from the car store for each organization and each group, and writes them onto
 * the Organization and Group objects. setCountCarsGroups must run before countOfCars, which only
 * sums the tagged counts stored on selected groups and passes them to the map fragment. CarsTask
 * sums the same fields.
 */
package com.draralor.automap.cars;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Groups;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;

import java.util.List;

/**
 * подсчет кол-ва машинок
 */
// TODO: переехать с мап фрагмент и переписать логику, ясно видно что методы переусложнены 
// и не все методы прокомметированы и прозрачны
public class CarsStatistics {
    private static final String LOG_TAG = CarsStatistics.class.getSimpleName();
    private Cars mCarStore;
    private MapFragment mMapFragment;

    public CarsStatistics(MapFragment mMapFragment) {
        mCarStore = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
        this.mMapFragment = mMapFragment;
    }

    /**
     * Установка колличеств машинок каждой организации
     */
    public void setCountCarsOrgs() {
        // Each organization's cars are fetched by its id; only state 1 counts as active, so total
        // minus active covers both inactive and faulty cars.
        Store storeOrganization = StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);
        List<Organization> organizations = storeOrganization.getAll();
        for (Organization organization : organizations) {
            List<Car> byOrganization = mCarStore.getCarsByOrgId(organization.getId());
            int total = byOrganization.size();
            int countActive = 0;
            for (Car car : byOrganization) {
                // 1 - активная машинка
                if (car.getActiveState() == 1) {
                    countActive++;
                }
            }
            organization.setActive(countActive);
            organization.setTotal(total);
        }
    }

    /**
     * Устновка машинок по группам
     */
    public void setCountCarsGroups() {
        Groups gStore = ((Groups) StoreManager.getInstance().getStore(Stores.GROUPS));
        List<Group> groups = gStore.getAll();
        for (Group group : groups) {
            List<Car> carsByGroup = mCarStore.getCarsByGroupId(group.getId());
            int total = carsByGroup.size();
            int countActive = 0;
            int countInactive = 0;
            // The tagged total starts from total and drops by one for each car not enabled by
            // tags. States other than 0 and 1 count only in the totals. Example: states 1, 0, -1,
            // 1, with the last car not enabled, give active 2, inactive 1, total 4, tagged active
            // 1, tagged inactive 1 and tagged total 3.
            int countTaggedTotal = total;
            int countTaggedActive = 0;
            int countTaggedInactive = 0;
            for (Car car : carsByGroup) {
                // 1 - активная, 0 - неактивная
                int carActiveState = car.getActiveState();
                if (carActiveState == 1) {
                    countActive++;
                } else if (carActiveState == 0) {
                    countInactive++;
                }
                if (!car.isEnabledByTags()) {
                    countTaggedTotal--;
                } else {
                    if (carActiveState == 1) {
                        countTaggedActive++;
                    } else if (carActiveState == 0) {
                        countTaggedInactive++;
                    }
                }

            }
            group.setActive(countActive);
            group.setInactive(countInactive);
            group.setTotal(total);
            group.setActiveTagged(countTaggedActive);
            group.setInactiveTagged(countTaggedInactive);
            group.setTotalTagged(countTaggedTotal);
        }
    }

    /**
     * Подсчет общего кол-ва машинок
     */
    public void countOfCars() {
        Store groupStore = StoreManager.getInstance().getStore(Stores.GROUPS);
        int countTaggedActive = 0;
        int countTaggedInactive = 0;
        int countTaggedTotal = 0;


        List<Group> listGroups = groupStore.getAll();
        for (Group group : listGroups) {
            // Unselected groups add nothing, so with no group selected all three counts are 0.
            if (group.isSelected()) {
                countTaggedActive += group.getActiveTagged();
                countTaggedInactive += group.getInactiveTagged();
                countTaggedTotal += group.getTotalTagged();
            }
        }
        mMapFragment.setNumberOfCars(countTaggedActive, countTaggedInactive, countTaggedTotal);
    }

}
