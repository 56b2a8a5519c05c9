/*
 * Store of cars loaded from the server, with lookups by group, organisation, glonass id and tags.
 * fetch replaces _list with the server's list and clears the collected icon ids. complete then
 * reads the Icons store, which dependsOn lists, gives each car an icon id found in that store plus
 * that icon's type, and records the distinct icon ids cars already had. setCar and
 * getCarsByGroupId hold the store's lock while touching _list.
 */
package com.draralor.automap.stores;

import android.content.Context;
import android.util.Log;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Icon;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Cars extends Store<Car> {
    private static final List<Stores> depends = new ArrayList<Stores>();
    private List<Integer> iconsIdList = new ArrayList<>();

    static {
        // Declares that this store needs the icon store, whose contents complete reads.
        depends.add(Stores.ICONS);
    }

    protected Cars(Context context) {
        super(context);
    }

    /**
     * Removes in place every car that has none of the selected tags. A null argument leaves the
     * list unchanged, and an empty selection removes every car.
     */
    public static void filterCarsByTag(List<Long> selectedTagsIds, List<Car> cars) {

        if (selectedTagsIds != null && cars != null) {

            int i = 0;
            while (i < cars.size()) {

                boolean isCarHaveSelectedTag = false; // отобразить ли текущую машину, не включена ли фильтрация, либо делаем проверку на тэги из списка выбранных тэгов

                List<Long> carTagsIds = cars.get(i).getTagsIds();

                // в цикле проходимся по тэгам текущей машины, если иммется выбранный, то отображаем
                for (long carTagId : carTagsIds) {

                    // если в списке присутствуют
                    if (selectedTagsIds.contains(carTagId)) {

                        // то помечаем что данную машину отображаем
                        isCarHaveSelectedTag = true;
                        break;
                    }
                }

                // The index advances only when a car is kept, because remove shifts the next car
                // into slot i. Example: for [A, B] where A lacks a selected tag, A is removed, B
                // moves to index 0 and is checked on the next pass with i still 0.
                if (!isCarHaveSelectedTag) {
                    cars.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Returns true as soon as one of the car's tags is in tagIds; returns false for a null
     * argument or when nothing matches.
     */
    public static boolean isCarTagSelected(Car car, List<Long> tagIds) {
        if (car != null && tagIds != null) {
            // идём по списку тегов авто
            for (long idCarTag : car.getTagsIds()) {
                // и если такой тег имеется в списке выбранных тегов
                if (tagIds.contains(idCarTag)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setCar(Car newCar) {
        // Replaces the stored car that has the same id. If no stored car matches, the list is left
        // unchanged.
        Long idNewCar = newCar.getId();
        int idx = -1;

        synchronized (this) {
            for (Car oldCar : _list)
                if (oldCar.getId().equals(idNewCar))
                    idx = _list.indexOf(oldCar);

            if (idx >= 0)
                _list.set(idx, newCar);
        }
    }

    private static final String LOG_TAG = Cars.class.getSimpleName();

    public List<Car> getCarsByGroupId(Long groupId) {
        List<Car> cars = new ArrayList<Car>();

        synchronized (this) {
            for (Car car : _list) {
                if (car.getGroupId().equals(groupId)) {
                    cars.add(car);
                }
            }
        }

        return cars;
    }

    public Car getCarByGlonassId(Long glonassId) {
        // Returns the first car with a matching glonass id, or null when none matches.
        for (Car car : _list) {
            if (car.getGlonassId().equals(glonassId)) {
                return car;
            }
        }

        return null;
    }


    public List<Car> getCarsByOrgId(Long orgId) {
        List<Car> cars = new ArrayList<Car>();
        for (Car car : _list) {
            if (car.getOrganizationId().equals(orgId)) {
                cars.add(car);
            }
        }

        return cars;
    }

    public List<Integer> getIconsIdList() {
        // Returns the live list that fetch clears and complete fills, not a copy.
        return iconsIdList;
    }

    @Override
    public List<Stores> dependsOn() {
        return depends;
    }

    @Override
    public void fetch() {
        try {
            Token token = TokenManager.getToken();
            _list = Api.getService().getCars(token.getValue());
            // Cleared so complete rebuilds the ids from the new list. If getCars throws, this line
            // is skipped and both _list and the ids from the last load stay.
            iconsIdList.clear();
        } catch (Exception e) {
            Utils.logCrashlyticsWithUserinfo(e);
        }
    }

    @Override
    public void complete() {
        // Icon fallback order: the car's own icon, then the icon with id 1, then the store's first
        // icon. Example: a car with icon 7 that is missing while icon 1 exists gets id 1 and icon
        // 1's type. Only ids found directly are added to iconsIdList; fallback ids are not.
        Icons iconsStore = (Icons) StoreManager.getInstance().getStore(Stores.ICONS);
        for (Car car : _list) {
            Integer carIconId = car.getIconId();
            Icon icon = iconsStore.getIconById(carIconId);
            if (icon != null) {
                addIconIdToList(carIconId);
            } else {
                icon = iconsStore.getIconById(1);
                if (icon != null) {
                    car.setIconId(1);
                } else {
                    icon = iconsStore.get(0);
                    Log.e(LOG_TAG, "store icons size: " + iconsStore.size());
                    car.setIconId(Cars.safeLongToInt(icon.getId()));
                }
            }
            car.setIconType(icon.getType());
        }

        // The base completion runs only after every car has its icon id and type set.
        super.complete();
    }

    private void addIconIdToList(Integer carIconId) {
        if (!iconsIdList.contains(carIconId)) {
            iconsIdList.add(carIconId);
        }
    }

    /**
     * Throws for values outside the int range (for example 2147483648) instead of letting a cast
     * wrap them silently.
     */
    public static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    public Set<Long> getGlonassIds() {
        // A set, so cars sharing a glonass id yield it once.
        Set<Long> res = new HashSet<>();

        for (Car car : _list) {
            res.add(car.getGlonassId());
        }

        return res;
    }
}
