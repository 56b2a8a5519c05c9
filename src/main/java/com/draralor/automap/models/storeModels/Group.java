/*
 * Group of cars that also serves as a choosable value for report parameters: getName overrides the
 * interface method, and getId comes from Model. Besides the server's name and organisation id, it
 * carries state that other code writes through the setters: the selection flag and two sets of
 * counters, plain and tagged.
 */
package com.draralor.automap.models.storeModels;

import com.draralor.automap.models.Model;
import com.draralor.automap.models.reports.JReportParameterValue;

/**
 * Group of cars of an organisation. The selection and the counters are local: the stores and
 * CarsStatistics fill them.
 */
public class Group extends Model implements JReportParameterValue {
    private String name;
    private Long organizationId;

    /**
     * Selected by default, so the cars of a freshly loaded group are drawn.
     */
    private boolean selected = true;

    /**
     * The counters start at 0 and are stored exactly as given; nothing here checks that active and
     * inactive add up to total.
     */
    private int active;
    private int inactive;
    private int total;

    /**
     * The tagged counters are set independently of the plain ones; no setter touches the other
     * set.
     */
    private int activeTagged;
    private int inactiveTagged;
    private int totalTagged;

    @Override
    public String getName() {
        return name;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getInactive() {
        return inactive;
    }

    public void setInactive(int inactive) {
        this.inactive = inactive;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getActiveTagged() {
        return activeTagged;
    }

    public void setActiveTagged(int activeTagged) {
        this.activeTagged = activeTagged;
    }

    public int getInactiveTagged() {
        return inactiveTagged;
    }

    public void setInactiveTagged(int inactiveTagged) {
        this.inactiveTagged = inactiveTagged;
    }

    public int getTotalTagged() {
        return totalTagged;
    }

    public void setTotalTagged(int totalTagged) {
        this.totalTagged = totalTagged;
    }
}
