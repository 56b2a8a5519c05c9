package com.draralor.automap.models;

import java.io.Serializable;

/**
 * A sensor of a car with its last value. Serializable, because it travels as an activity extra.
 */
public class Gauge implements Serializable {
    private Long carId;
    private Integer port;
    private Long typeId;
    private Long categoryId;
    private String name;
    private Boolean analogToDin;
    private Double analog;
    private Boolean din;
    private Boolean dinInvert;
    /**
     * Time of the last value, epoch milliseconds.
     */
    private Long updateData;

    public Long getCarId() {
        return carId;
    }

    public Integer getPort() {
        return port;
    }

    public Long getTypeId() {
        return typeId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public Boolean getAnalogToDin() {
        return analogToDin;
    }

    public Double getAnalog() {
        return analog;
    }

    public Boolean getDin() {
        return din;
    }

    public Boolean getDinInvert() {
        return dinInvert;
    }

    public Long getUpdateData() {
        return updateData;
    }
}
