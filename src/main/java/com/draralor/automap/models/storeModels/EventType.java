package com.draralor.automap.models.storeModels;

import com.draralor.automap.models.Model;

/**
 * Type of an event; iconList is the server-relative path of its icon.
 */
public class EventType extends Model {
    private String iconList;

    public String getIconList() {
        return iconList;
    }
}
