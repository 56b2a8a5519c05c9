package com.draralor.automap.models.storeModels;

import com.draralor.automap.models.Model;

/**
 * Car icon: type 1 is a 3D strip, dateUpdate the time of its last change (epoch milliseconds).
 */
public class Icon extends Model {
    private Integer type;
    private Long dateUpdate;

    public Integer getType() {
        return type;
    }

    public Long getDateUpdate() {
        return dateUpdate;
    }
}
