package com.draralor.automap.models.storeModels;

import com.draralor.automap.enums.State;
import com.draralor.automap.models.Model;

/**
 * Organisation. The colour, the selection and the counters are local; mapExtent comes with the
 * profile as "north,south,east,west" in degrees.
 */
public class Organization extends Model {
    private String name;
    private String mapExtent;

    private Integer color;
    /**
     * Every fetch builds new organisations, and CarsRenderer draws the cars of an organisation
     * only when it is not NOT_SELECTED, so a fresh one starts fully selected like its groups.
     */
    private State selected = State.SELECTED_ALL;
    private int active;
    private int total;

    public Organization() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMapExtent() {
        return mapExtent;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public State getSelected() {
        return selected;
    }

    public void setSelected(State selected) {
        this.selected = selected;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
