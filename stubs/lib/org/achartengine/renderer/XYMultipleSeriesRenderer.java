// Stand-in for AChartEngine (org.achartengine) in this project, written from the project's callers.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Chart settings. Kept and used when drawing: series renderers, margins and their colour, axes and
 * label colours, label text size, the Y maximum and the Y label format. The other settings are
 * accepted and ignored.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    // top, left, bottom, right
    private int[] mMargins = {20, 30, 10, 20};
    private int mMarginsColor = Color.BLACK;
    private int mAxesColor = Color.LTGRAY;
    private int mLabelsColor = Color.LTGRAY;
    private float mLabelsTextSize = 10.0f;
    private double mYAxisMax = Double.NaN;
    private NumberFormat mYLabelFormat;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setXLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    /**
     * NaN (the default) scales the Y axis to the data's maximum.
     */
    public void setYAxisMax(double max) {
        mYAxisMax = max;
    }

    public double getYAxisMax() {
        return mYAxisMax;
    }

    public void setYLabelFormat(NumberFormat format, int scale) {
        mYLabelFormat = format;
    }

    public NumberFormat getYLabelFormat() {
        return mYLabelFormat;
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
    }

    public void setYLabelsColor(int scale, int color) {
    }

    public void setGridColor(int color) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setYLabelsPadding(float padding) {
    }

    public void setYLabelsVerticalPadding(float padding) {
    }

    public void setShowGrid(boolean showGrid) {
    }
}
