// Stand-in for osmbonuspack (org.osmdroid.bonuspack.overlays) in this project, written from the project's callers.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through GeoPoints, drawn with a stroke of the given colour and width.
 */
public class Polyline extends Overlay {

    private final Paint mPaint = new Paint();
    private List<GeoPoint> mPoints = new ArrayList<>();
    private final Path mPath = new Path();
    private final Point mPoint = new Point();

    public Polyline(Context context) {
        super(context);
        mPaint.setColor(0xFF000000);
        mPaint.setStrokeWidth(10.0f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
    }

    /**
     * Returns a copy; changes take effect through setPoints.
     */
    public List<GeoPoint> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<GeoPoint> points) {
        mPoints = new ArrayList<>(points);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mPoints.size() < 2) {
            return;
        }
        Projection pj = mapView.getProjection();
        mPath.rewind();
        for (int i = 0; i < mPoints.size(); i++) {
            pj.toPixels(mPoints.get(i), mPoint);
            if (i == 0) {
                mPath.moveTo(mPoint.x, mPoint.y);
            } else {
                mPath.lineTo(mPoint.x, mPoint.y);
            }
        }
        canvas.drawPath(mPath, mPaint);
    }
}
