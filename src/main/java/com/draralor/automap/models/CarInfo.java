/*
 * Holds per-car details nested in CarSingle: id, kmNextTo, mark and model, notes, custom field
 * values keyed by field name, and a car number. Equality and hash code use only carId, kmNextTo,
 * mark, model and notes. customFields and carNo are ignored, so two instances that differ only in
 * those count as equal.
 */
package com.draralor.automap.models;

import com.draralor.automap.models.storeModels.CarMark;
import com.draralor.automap.models.storeModels.CarModel;

import java.util.Map;

public class CarInfo {

    private Long carId;
    private Double kmNextTo;
    private CarMark mark;
    private CarModel model;
    private String notes;
    /**
     * Keyed by custom field name. CarSingle.putCustomField and removeCustomField edit this map in
     * place, and do nothing while it is null.
     */
    private Map<String, CustomFieldValue> customFields;
    private String carNo;

    public Long getCarId() {
        return carId;
    }

    public void setCarId(Long carId) {
        this.carId = carId;
    }

    public Double getKmNextTo() {
        return kmNextTo;
    }

    public void setKmNextTo(Double kmNextTo) {
        this.kmNextTo = kmNextTo;
    }

    public CarMark getMark() {
        return mark;
    }

    public void setMark(CarMark mark) {
        this.mark = mark;
    }

    public CarModel getModel() {
        return model;
    }

    public void setModel(CarModel model) {
        this.model = model;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Map<String, CustomFieldValue> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, CustomFieldValue> customFields) {
        this.customFields = customFields;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CarInfo carInfo = (CarInfo) o;

        // Each comparison counts two nulls as equal and a null against a non-null as different.
        if (carId != null ? !carId.equals(carInfo.carId) : carInfo.carId != null) return false;
        if (kmNextTo != null ? !kmNextTo.equals(carInfo.kmNextTo) : carInfo.kmNextTo != null)
            return false;
        if (mark != null ? !mark.equals(carInfo.mark) : carInfo.mark != null) return false;
        if (model != null ? !model.equals(carInfo.model) : carInfo.model != null) return false;
        return !(notes != null ? !notes.equals(carInfo.notes) : carInfo.notes != null);

    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals with the usual 31 multiplier. A null field adds
        // 0, so equal objects keep equal hashes.
        int result = carId != null ? carId.hashCode() : 0;
        result = 31 * result + (kmNextTo != null ? kmNextTo.hashCode() : 0);
        result = 31 * result + (mark != null ? mark.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        return result;
    }
}
