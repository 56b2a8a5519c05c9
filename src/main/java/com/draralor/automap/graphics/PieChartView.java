/*
 * Draws a fixed pie chart. The constructor turns the values into sweep angles in degrees. onDraw
 * lays the slices clockwise one after another from 0 degrees, the 3 o'clock position, each in the
 * color at the same index. It then draws a semi-transparent black disc over the middle, which
 * leaves a ring.
 */
package com.draralor.automap.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieChartView extends View {
    private List<Float> mValueDegree;
    private List<Integer> mColors;
    private RectF mRectF, mRectCenter;
    private float mStartAngle = 0f;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChartView(List<Float> value, List<Integer> color, int size, Context context) {
        super(context);
        mRectF = new RectF(0, 0, size, size);
        // The inner disc spans 0.2 to 0.8 of size; for example size 300 gives a square from 60 to
        // 240.
        mRectCenter = new RectF((float) (size * 1.2 / 6), (float) (size * 1.2 / 6), (float) (size * 4.8 / 6), (float) (size * 4.8 / 6));
        mValueDegree = new ArrayList<>();
        // calculateData rewrites the caller's list in place, so the list passed in holds degrees
        // afterwards.
        mValueDegree.addAll(calculateData(value));
        mColors = color;
        mPaintCenter.setColor(Color.BLACK);
        mPaintCenter.setAlpha(140);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // start angle accumulates per draw pass
        mStartAngle = 0f;
        for (int i = 0; i < mValueDegree.size(); i++) {
            if (i == 0) {
                // mColors needs at least as many entries as there are values.
                mPaint.setColor(mColors.get(i));
                canvas.drawArc(mRectF, 0, mValueDegree.get(i), true, mPaint);
            } else {
                // The start angle is the running sum of the earlier sweeps; for example sweeps 90,
                // 180, 90 start at 0, 90 and 270.
                mStartAngle += mValueDegree.get(i - 1);
                mPaint.setColor(mColors.get(i));
                canvas.drawArc(mRectF, mStartAngle, mValueDegree.get(i), true, mPaint);
            }
        }
        canvas.drawArc(mRectCenter, 0, 360, true, mPaintCenter);
    }

    public List<Float> calculateData(List<Float> valueList) {
        float sumValue = 0;
        for (float data : valueList) {
            sumValue += data;
        }
        for (int i = 0; i < valueList.size(); i++) {
            // Each value is divided by the total and scaled to 360; for example 1, 2, 1 become 90,
            // 180, 90. If the values sum to 0, each result is NaN or infinite.
            valueList.set(i, valueList.get(i) / sumValue * 360);
        }
        return valueList;
    }
}
