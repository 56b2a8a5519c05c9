/*
 * Vehicle model holding position, speed, identifiers, icon settings, an activity state and tag
 * data, filled from JSON by Gson or from the full constructor. It implements Parcelable by writing
 * a fixed sequence of fields, and the private Parcel constructor reads them back in the same
 * order. The tag list and the enabledByTags flag are never parcelled, so they are lost when a Car
 * passes through a Parcel. toString dumps every field by reflection.
 */
package com.draralor.automap.models.storeModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.draralor.automap.enums.CarIconType;
import com.draralor.automap.models.Model;
import com.draralor.automap.models.reports.JReportParameterValue;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Car extends Model implements JReportParameterValue, Parcelable {
    private Long organizationId;
    private String name;
    private Double lat;
    private Double lon;
    private Long markId;
    private Long modelId;
    private Long groupId;
    private Double speed;
    private String carNo;
    private Long lastUpdate;
    private Boolean iconStandard;
    /**
     * The JSON key "iconIndex" fills this field, so the JSON name and the Java name differ.
     */
    @SerializedName("iconIndex")
    private Integer iconId;
    private Integer direction;
    private Long glonassId;
    /**
     * Starts as CarIconType.DIM_2's value, so a Car made with the no-arg constructor, or from JSON
     * without this key, keeps that icon type.
     */
    private Integer iconType = CarIconType.DIM_2.getValue();
    /**
     * Defaults to -1 unless the full constructor, the parcel or the setter supplies a value.
     */
    private int activeState = -1;
    /**
     * Defaults to true, and neither constructor nor the parcel changes it; only setEnabledByTags
     * does.
     */
    private boolean enabledByTags = true;

    private List<Long> tagsIds;

    public Car(){}

    /**
     * Sets every persisted field except the inherited id, and leaves tagsIds null and
     * enabledByTags true.
     */
    public Car(Long organizationId, String name, Double lat, Double lon, Long markId, Long modelId, Long groupId, Double speed, String carNo, Long lastUpdate, Boolean iconStandard, Integer iconId, Integer direction, Long glonassId, Integer iconType, int activeState) {
        this.organizationId = organizationId;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.markId = markId;
        this.modelId = modelId;
        this.groupId = groupId;
        this.speed = speed;
        this.carNo = carNo;
        this.lastUpdate = lastUpdate;
        this.iconStandard = iconStandard;
        this.iconId = iconId;
        this.direction = direction;
        this.glonassId = glonassId;
        this.iconType = iconType;
        this.activeState = activeState;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both methods the same way. Primitive reads are autoboxed into the wrapper
     * setters, and the icon flag comes back true for any non-zero byte.
     */
    private Car(Parcel in) {
        setId(in.readLong());
        setOrganizationId(in.readLong());
        setName(in.readString());
        setLat(in.readDouble());
        setLon(in.readDouble());
        setMarkId(in.readLong());
        setModelId(in.readLong());
        setGroupId(in.readLong());
        setSpeed(in.readDouble());
        setCarNo(in.readString());
        setLastUpdate(in.readLong());
        setIconStandard(in.readByte() != 0);
        setIconId(in.readInt());
        setDirection(in.readInt());
        setGlonassId(in.readLong());
        setIconType(in.readInt());
        setActiveState(in.readInt());
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * Overrides an inherited getName and returns the plain name field.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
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

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Boolean getIconStandard() {
        return iconStandard;
    }

    public void setIconStandard(Boolean iconStandard) {
        this.iconStandard = iconStandard;
    }

    public Integer getIconId() {
        return iconId;
    }

    public void setIconId(Integer iconId) {
        this.iconId = iconId;
    }

    public Integer getDirection() {
        return direction;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
    }

    public Long getGlonassId() {
        return glonassId;
    }

    public void setGlonassId(Long glonassId) {
        this.glonassId = glonassId;
    }

    public Integer getIconType() {
        return iconType;
    }

    public void setIconType(Integer iconType) {
        this.iconType = iconType;
    }

    public void setActiveState(int activeState) {
        this.activeState = activeState;
    }

    public int getActiveState() {
        return activeState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The boxed Long, Double, Integer and Boolean fields are unboxed here, so each of them must be
     * non-null before parcelling or the call throws NullPointerException. Name and carNo may be
     * null because writeString accepts null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.getId());
        parcel.writeLong(this.getOrganizationId());
        parcel.writeString(this.getName());
        parcel.writeDouble(this.getLat());
        parcel.writeDouble(this.getLon());
        parcel.writeLong(this.getMarkId());
        parcel.writeLong(this.getModelId());
        parcel.writeLong(this.getGroupId());
        parcel.writeDouble(this.getSpeed());
        parcel.writeString(this.getCarNo());
        parcel.writeLong(this.getLastUpdate());
        // Booleans are stored as a single byte, 1 for true and 0 for false, which the reading
        // constructor turns back with != 0.
        parcel.writeByte((byte) (this.getIconStandard() ? 1 : 0));
        parcel.writeInt(this.getIconId());
        parcel.writeInt(this.getDirection());
        parcel.writeLong(this.getGlonassId());
        parcel.writeInt(this.getIconType());
        parcel.writeInt(this.getActiveState());
    }

    /**
     * Android calls this creator to rebuild a Car through the private Parcel constructor.
     */
    public static final Creator<Car> CREATOR = new Creator<Car>() {
        @Override
        public Car createFromParcel(Parcel in) {
            return new Car(in);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };

    /**
     * Held only in memory: neither constructor nor the parcel fills it, so it stays null until
     * setTagsIds is called.
     */
    public List<Long> getTagsIds() {
        return tagsIds;
    }

    public void setTagsIds(List<Long> tagsIds) {
        this.tagsIds = tagsIds;
    }

    public boolean isEnabledByTags() {
        return enabledByTags;
    }

    public void setEnabledByTags(boolean enabledByTags) {
        this.enabledByTags = enabledByTags;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
