// Stand-in for AChartEngine (org.achartengine) in this project, written from the project's callers.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The series of one chart; the n-th series is drawn with the renderer's n-th series renderer.
 */
public class XYMultipleSeriesDataset {
    private final List<TimeSeries> mSeries = new ArrayList<>();

    public void addSeries(TimeSeries series) {
        mSeries.add(series);
    }

    public int getSeriesCount() {
        return mSeries.size();
    }

    public TimeSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
