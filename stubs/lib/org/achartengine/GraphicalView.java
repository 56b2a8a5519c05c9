// Stand-in for AChartEngine (org.achartengine) in this project, written from the project's callers.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Draws the dataset's time series as lines inside a box framed by the renderer's margins. X runs
 * from the first to the last time, Y from the data's minimum to the renderer's Y maximum (or the
 * data's maximum if none is set); the box is labelled with the Y range and the first and last
 * times.
 */
public class GraphicalView extends View {

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final SimpleDateFormat mDateFormat;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final Rect mBox = new Rect();

    /**
     * The constructor takes the dataset, renderer and date format directly, whereas AChartEngine's
     * GraphicalView is built from a chart object made by ChartFactory.
     */
    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mDateFormat = new SimpleDateFormat(format);
    }

    /**
     * Only lines, the box and the end labels are drawn here: there are no grid, legend or point
     * markers, and the X axis is labelled only at the first and last times. There is also no touch
     * handling, whereas AChartEngine's view labels several X steps and supports panning and
     * zooming.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int[] margins = mRenderer.getMargins();
        mBox.set(margins[1], margins[0], getWidth() - margins[3], getHeight() - margins[2]);
        if (mBox.width() <= 0 || mBox.height() <= 0) {
            return;
        }

        long minX = Long.MAX_VALUE;
        long maxX = Long.MIN_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            TimeSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getTime(i));
                maxX = Math.max(maxX, series.getTime(i));
                minY = Math.min(minY, series.getValue(i));
                maxY = Math.max(maxY, series.getValue(i));
            }
        }
        if (!Double.isNaN(mRenderer.getYAxisMax())) {
            maxY = mRenderer.getYAxisMax();
        }

        // margins
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mRenderer.getMarginsColor());
        canvas.drawRect(0, 0, getWidth(), mBox.top, mPaint);
        canvas.drawRect(0, mBox.bottom, getWidth(), getHeight(), mPaint);
        canvas.drawRect(0, mBox.top, mBox.left, mBox.bottom, mPaint);
        canvas.drawRect(mBox.right, mBox.top, getWidth(), mBox.bottom, mPaint);

        // axes box
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1.0f);
        mPaint.setColor(mRenderer.getAxesColor());
        canvas.drawRect(mBox, mPaint);

        if (minX > maxX) {
            return;
        }
        if (maxX == minX) {
            maxX = minX + 1;
        }
        if (maxY <= minY) {
            maxY = minY + 1;
        }

        drawLabels(canvas, minX, maxX, minY, maxY);

        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            TimeSeries series = mDataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(s);
            mPath.rewind();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = mBox.left + (float) ((series.getTime(i) - minX) * mBox.width() / (double) (maxX - minX));
                float y = mBox.bottom - (float) ((series.getValue(i) - minY) * mBox.height() / (maxY - minY));
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(seriesRenderer.getColor());
            mPaint.setStrokeWidth(seriesRenderer.getLineWidth());
            canvas.drawPath(mPath, mPaint);
        }
    }

    private void drawLabels(Canvas canvas, long minX, long maxX, double minY, double maxY) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mRenderer.getLabelsColor());
        mPaint.setTextSize(mRenderer.getLabelsTextSize());
        float lineHeight = mPaint.getFontSpacing();

        mPaint.setTextAlign(Paint.Align.RIGHT);
        float yLabelX = mBox.left - lineHeight / 3;
        canvas.drawText(formatY(maxY), yLabelX, mBox.top + lineHeight / 3, mPaint);
        canvas.drawText(formatY(minY), yLabelX, mBox.bottom, mPaint);

        String[] first = mDateFormat.format(new Date(minX)).split("\n");
        String[] last = mDateFormat.format(new Date(maxX)).split("\n");
        for (int i = 0; i < first.length; i++) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(first[i], mBox.left, mBox.bottom + lineHeight * (i + 1), mPaint);
        }
        for (int i = 0; i < last.length; i++) {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(last[i], mBox.right, mBox.bottom + lineHeight * (i + 1), mPaint);
        }
    }

    private String formatY(double value) {
        return mRenderer.getYLabelFormat() != null ? mRenderer.getYLabelFormat().format(value) : String.valueOf(value);
    }
}
