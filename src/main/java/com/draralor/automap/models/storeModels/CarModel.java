/*
 * Car model entry with value equality over the inherited _id and name. hashCode combines the same
 * two members, so equal models hash alike.
 */
package com.draralor.automap.models.storeModels;

import com.draralor.automap.models.Model;

public class CarModel extends Model {
    private String name;

    public String getName() {
        return name;
    }

    /**
     * Equal when both _id and name match, like CarMark.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CarModel carModel = (CarModel) o;

        if (_id != null ? !_id.equals(carModel._id) : carModel._id != null) return false;
        return !(name != null ? !name.equals(carModel.name) : carModel.name != null);
    }

    @Override
    public int hashCode() {
        // Example: with _id null and name null the result is 0, since a null member contributes 0
        // before the multiply by 31.
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
