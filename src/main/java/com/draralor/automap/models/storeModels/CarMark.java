/*
 * Car make with a name, compared by value: two marks are equal when both the inherited _id and the
 * name match.
 */
package com.draralor.automap.models.storeModels;

import com.google.gson.annotations.SerializedName;
import com.draralor.automap.models.Model;

public class CarMark extends Model {
    @SerializedName("name")
    private String name;
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison makes an instance of a subclass unequal to a plain CarMark, even
        // with the same id and name.
        if (o == null || getClass() != o.getClass()) return false;

        CarMark carMark = (CarMark) o;

        // Null matches only null, so two marks that both lack an id can still be equal.
        if (_id != null ? !_id.equals(carMark._id) : carMark._id != null) return false;
        return !(name != null ? !name.equals(carMark.name) : carMark.name != null);

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal marks always hash alike; with a null id the
        // result is just the name's hash, since 31 * 0 = 0.
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
