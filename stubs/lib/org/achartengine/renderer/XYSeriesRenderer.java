// Stand-in for AChartEngine (org.achartengine) in this project, written from the project's callers.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/**
 * Line colour and width of one series. Point styling is accepted and not drawn.
 */
public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private float mLineWidth = 1.0f;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
    }

    public void setPointStrokeWidth(float width) {
    }

    public void setDisplayBoundingPoints(boolean display) {
    }
}
