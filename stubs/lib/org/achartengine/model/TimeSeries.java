// Stand-in for AChartEngine (org.achartengine) in this project, written from the project's callers.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Values over time, kept in the order they are added.
 */
public class TimeSeries {
    private final String mTitle;
    private final List<Long> mTimes = new ArrayList<>();
    private final List<Double> mValues = new ArrayList<>();

    public TimeSeries(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public synchronized void add(Date date, double value) {
        mTimes.add(date.getTime());
        mValues.add(value);
    }

    public synchronized int getItemCount() {
        return mTimes.size();
    }

    public synchronized long getTime(int index) {
        return mTimes.get(index);
    }

    public synchronized double getValue(int index) {
        return mValues.get(index);
    }
}
