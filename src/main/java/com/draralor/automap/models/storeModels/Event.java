package com.draralor.automap.models.storeModels;

import com.draralor.automap.models.Model;

/**
 * Event of a car: its text, start time (epoch milliseconds) and event type id.
 */
public class Event extends Model {
    private Long glonassId;
    private String info;
    private Long dataFrom;
    private Long eventId;

    public Long getGlonassId() {
        return glonassId;
    }

    public String getInfo() {
        return info;
    }

    public Long getDataFrom() {
        return dataFrom;
    }

    public Long getEventId() {
        return eventId;
    }
}
