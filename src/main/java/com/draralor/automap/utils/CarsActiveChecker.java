/*
 * Marks each cached car active (1) or inactive (0) by comparing how long ago it last reported with
 * the stay-active span from Prefs. check takes the cars store through StoreManager, which may
 * block until the store has loaded. A car with no last update keeps its current state.
 */
package com.draralor.automap.utils;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;

import java.util.List;

public class CarsActiveChecker {

    public static void check(){
        Store carStore = StoreManager.getInstance().getStore(Stores.CARS);
        if (carStore != null && !carStore.isEmpty()) {
            List<Car> cars = carStore.getAll();
            for (Car car : cars) {
                if (CarsActiveChecker.isCarActive(car)) {
                    car.setActiveState(1);
                } else if (CarsActiveChecker.isCarInactive(car)) {
                    car.setActiveState(0);
                }
            }
        }
    }

    public static Boolean isCarActive(Car car) {
        // An age equal to the span still counts as active. With a span of 60000 ms, an age of
        // 60000 is active and 60001 is inactive.
        return car != null && car.getLastUpdate() != null && System.currentTimeMillis() - car.getLastUpdate() <= Prefs.getStayActive();
    }

    private static boolean isCarInactive(Car car) {
        return car.getLastUpdate() != null && System.currentTimeMillis() - car.getLastUpdate() > Prefs.getStayActive();
    }

}
