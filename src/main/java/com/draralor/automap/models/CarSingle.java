/*
 * Models one car: glonassId, organization, mark and model ids, devimei and devphone, display
 * flags, tags, and a nested CarInfo that carries custom field values. putCustomField and
 * removeCustomField edit the map inside that CarInfo, so they have an effect only once a CarInfo
 * with a non-null map has been set. equals and hashCode cover every field declared here except
 * lastUpdate, plus the _id from Model.
 */
package com.draralor.automap.models;

import com.draralor.automap.models.storeModels.Group;

import java.util.List;
import java.util.Map;

public class CarSingle extends Model {

    private Long glonassId;
    private String name;
    private Group group;
    /**
     * Its custom field map is the only storage the custom field methods below touch.
     */
    private CarInfo carInfo;
    private String devimei;
    private String devphone;
    private Boolean hasPic;
    /**
     * Defaults to 1 until set, and the default takes part in equals and hashCode like any set
     * value.
     */
    private Integer iconIndex = 1;
    private Boolean iconStandard;
    /**
     * Left out of equals and hashCode, so two cars that differ only in this value are equal.
     */
    private Long lastUpdate;
    private Long markId;
    private Long modelId;
    private Boolean onService;
    private Long organizationId;
    private Boolean toDelete;
    private Boolean view;
    private List<CarTag> tags;
    /**
     * Separate from tags: setting one list does not change the other, and equals compares both.
     */
    private List<Long> tagIds;

    public Long getGlonassId() {
        return glonassId;
    }

    public void setGlonassId(Long glonassId) {
        this.glonassId = glonassId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public CarInfo getCarInfo() {
        return carInfo;
    }

    public void setCarInfo(CarInfo carInfo) {
        this.carInfo = carInfo;
    }

    public String getDevimei() {
        return devimei;
    }

    public void setDevimei(String devimei) {
        this.devimei = devimei;
    }

    public String getDevphone() {
        return devphone;
    }

    public void setDevphone(String devphone) {
        this.devphone = devphone;
    }

    public Boolean getHasPic() {
        return hasPic;
    }

    public void setHasPic(Boolean hasPic) {
        this.hasPic = hasPic;
    }

    public Integer getIconIndex() {
        return iconIndex;
    }

    public void setIconIndex(Integer iconIndex) {
        this.iconIndex = iconIndex;
    }

    public Boolean getIconStandard() {
        return iconStandard;
    }

    public void setIconStandard(Boolean iconStandard) {
        this.iconStandard = iconStandard;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Long getMarkId() {
        return markId;
    }

    public void setMarkId(Long markId) {
        this.markId = markId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Boolean getOnService() {
        return onService;
    }

    public void setOnService(Boolean onService) {
        this.onService = onService;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public Boolean getToDelete() {
        return toDelete;
    }

    public void setToDelete(Boolean toDelete) {
        this.toDelete = toDelete;
    }

    public Boolean getView() {
        return view;
    }

    public void setView(Boolean view) {
        this.view = view;
    }

    public List<CarTag> getTags() {
        return tags;
    }

    public void setTags(List<CarTag> tags) {
        this.tags = tags;
    }

    public List<Long> getTagIds() {
        return tagIds;
    }

    public void setTagIds(List<Long> tagIds) {
        this.tagIds = tagIds;
    }

    /**
     * Stores the value under the field's name, wrapped together with the field's id, and replaces
     * any entry already under that name. While carInfo or its map is null the call is ignored, so
     * a caller that needs the value stored must set up both first.
     */
    public void putCustomField(CustomField customField, Object value) {
        if (getCarInfo() != null && getCarInfo().getCustomFields() != null) {
            Map<String, CustomFieldValue> map = getCarInfo().getCustomFields();
            CustomFieldValue fieldValue = new CustomFieldValue(customField.getId(), value);
            map.put(customField.getName(), fieldValue);
        }
    }

    /**
     * Removes by field name, not by id. An absent name or a missing map leaves everything
     * unchanged.
     */
    public void removeCustomField(CustomField customField) {
        if (getCarInfo() != null && getCarInfo().getCustomFields() != null) {
            Map<String, CustomFieldValue> map = getCarInfo().getCustomFields();
            if (map.containsKey(customField.getName())) {
                map.remove(customField.getName());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CarSingle car = (CarSingle) o;

        // Goes through CarInfo.equals, which looks at only five of its fields, so differences in
        // custom fields or carNo don't make two cars unequal.
        if (carInfo != null ? !carInfo.equals(car.carInfo) : car.carInfo != null) return false;
        if (devimei != null ? !devimei.equals(car.devimei) : car.devimei != null) return false;
        if (devphone != null ? !devphone.equals(car.devphone) : car.devphone != null) return false;
        if (glonassId != null ? !glonassId.equals(car.glonassId) : car.glonassId != null)
            return false;
        if (group != null ? !group.equals(car.group) : car.group != null) return false;
        if (hasPic != null ? !hasPic.equals(car.hasPic) : car.hasPic != null) return false;
        if (iconIndex != null ? !iconIndex.equals(car.iconIndex) : car.iconIndex != null)
            return false;
        if (iconStandard != null ? !iconStandard.equals(car.iconStandard) : car.iconStandard != null)
            return false;
        // _id comes from Model and is compared like the fields declared here.
        if (_id != null ? !_id.equals(car._id) : car._id != null) return false;
        if (markId != null ? !markId.equals(car.markId) : car.markId != null) return false;
        if (modelId != null ? !modelId.equals(car.modelId) : car.modelId != null) return false;
        if (name != null ? !name.equals(car.name) : car.name != null) return false;
        if (onService != null ? !onService.equals(car.onService) : car.onService != null)
            return false;
        if (organizationId != null ? !organizationId.equals(car.organizationId) : car.organizationId != null)
            return false;
        // List equality depends on order, so the same tag ids in a different order make the cars
        // unequal.
        if (tagIds != null ? !tagIds.equals(car.tagIds) : car.tagIds != null) return false;
        if (tags != null ? !tags.equals(car.tags) : car.tags != null) return false;
        if (toDelete != null ? !toDelete.equals(car.toDelete) : car.toDelete != null) return false;

        return !(view != null ? !view.equals(car.view) : car.view != null);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, in a different order, which changes the number but
        // keeps equal cars' hashes equal. Every hashed field has a setter, so changing one after
        // the car has been put in a hash-based collection changes its hash.
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (glonassId != null ? glonassId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (group != null ? group.hashCode() : 0);
        result = 31 * result + (carInfo != null ? carInfo.hashCode() : 0);
        result = 31 * result + (devimei != null ? devimei.hashCode() : 0);
        result = 31 * result + (devphone != null ? devphone.hashCode() : 0);
        result = 31 * result + (hasPic != null ? hasPic.hashCode() : 0);
        result = 31 * result + (iconIndex != null ? iconIndex.hashCode() : 0);
        result = 31 * result + (iconStandard != null ? iconStandard.hashCode() : 0);
        result = 31 * result + (markId != null ? markId.hashCode() : 0);
        result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
        result = 31 * result + (onService != null ? onService.hashCode() : 0);
        result = 31 * result + (organizationId != null ? organizationId.hashCode() : 0);
        result = 31 * result + (toDelete != null ? toDelete.hashCode() : 0);
        result = 31 * result + (view != null ? view.hashCode() : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        result = 31 * result + (tagIds != null ? tagIds.hashCode() : 0);
        return result;
    }
}
