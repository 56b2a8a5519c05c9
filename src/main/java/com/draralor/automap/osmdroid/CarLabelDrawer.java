/*
 * Draws a map label bitmap for a car: a white rectangle with a grey border holding the car number,
 * a dot in the organization's colour at its left, and an arrow image centred above it. Bitmaps are
 * cached by the car's glonassId, so a cached label is returned unchanged even after the car's
 * number or organization colour changes. createBitmap works through shared fields (mCarNo,
 * mCarColor, mTextW, mCanvas, mRectangleRect), so createEmptyBitmap must run before every draw
 * step and drawRectangle before drawText. The constructor must fill the text paint, density and
 * arrow padding before any label is built.
 */
package com.draralor.automap.osmdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.draralor.automap.R;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;

import java.util.HashMap;

public class CarLabelDrawer {

    private static final float sTextSize = 14;
    /**
     * Entries are only added in the shown code, one per distinct glonassId.
     */
    private HashMap<Long, Bitmap>
            mHashBitmap = new HashMap<>();
    private Context mContext;
    private Paint mTextPaint;
    private String mCarNo;
    private float mTextW, mTextH;
    private Bitmap mTriangle;
    private int mTopPadding;
    private Canvas mCanvas;
    private Rect mRectangleRect;
    private float mDensity;
    private Integer mCarColor;
    private Store mOrgStore;

    public CarLabelDrawer(Context context) {
        mContext = context;
        // setTextPrefs must run first because it sets mDensity and the text paint that mTextH and
        // later sizes depend on.
        setTextPrefs();
        mTextH = mTextPaint.getTextSize();
        prepareTriangle();
        mOrgStore = StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);
    }

    public Bitmap createLabelBitmap(Car car) {
        Long glonassId = car.getGlonassId();
        Bitmap bitmap;
        if (mHashBitmap.containsKey(glonassId)) {
            bitmap = mHashBitmap.get(glonassId);
        } else {
            Organization org = (Organization) mOrgStore.getById(car.getOrganizationId());
            mCarNo           = car.getCarNo();
            // An organization missing from the store gives a gray dot; its Integer colour is
            // unboxed when drawn.
            mCarColor        = org == null ? Color.GRAY : org.getColor();
            bitmap           = createBitmap();
            mHashBitmap.put(glonassId, bitmap);
        }
        return bitmap;
    }

    private Bitmap createBitmap() {
        mTextW = mTextPaint.measureText(mCarNo);
        Bitmap bmp = createEmptyBitmap();
        drawRectangle();
        drawBorders();
        drawTriangle();
        drawCircle();
        drawText();
        return bmp;
    }
    private Bitmap createEmptyBitmap( ) {
		/*находим размеры выходного Бит мапа
		 с учетом полей*/
		/*ширина с 1px запасом*/
        int bitmapW = (int) (mTextW + 25 * mDensity + 1*mDensity);
		/*высота с 1px запасом*/
        int bitmapH = (int)(1.5*mTextH) + mTopPadding + 1;


		/*создаем битмап с такими параметрами*/
        Bitmap.Config conf = Bitmap.Config.ARGB_4444; // деталей меньше, но и цвета есть
        Bitmap bmp = Bitmap.createBitmap(bitmapW, bitmapH, conf);
        mCanvas = new Canvas(bmp);
        return bmp;
    }
    private void drawRectangle()  {
        // The rectangle is kept in a field because drawText centres the number inside it.
        mRectangleRect = new Rect(1,
                mTopPadding,
                (int)(mTextW + 25*mDensity),
                (int)(1.5*mTextH + mTopPadding));

        Paint fillPaint = new Paint(); /*белый квадрат*/
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(false);
        fillPaint.setColor(Color.WHITE);
        mCanvas.drawRect(mRectangleRect, fillPaint);
    }
    private void drawBorders() {
        /*контур квадрата*/
        Rect rectangle = new Rect(1,
                mTopPadding,
                (int)(mTextW + 25*mDensity),
                (int)(1.5*mTextH + mTopPadding));

        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.rgb(158,163,167));
        borderPaint.setAntiAlias(false);
        borderPaint.setStrokeWidth(2);
        mCanvas.drawRect(rectangle, borderPaint);
    }
    private void prepareTriangle( )
    {
		/*загружаем стрелку, отступ сверху по её высоте*/
        mTriangle =
                BitmapFactory.decodeResource(
                        mContext.getResources()
                        , R.drawable.angle);
        // Subtracting one makes the rectangle's top edge overlap the arrow's bottom row, so no gap
        // shows between them.
        mTopPadding = mTriangle.getHeight() - 1;
    }
    private void drawTriangle() {
        // The arrow's left edge sits at the rectangle's midpoint minus 4.5 density units; with a
        // width of 150 and density 2 it lands at x = 66.
        mCanvas.drawBitmap(mTriangle, (int)( (mTextW + 25*mDensity)/2.0f - 4.5*mDensity ), 0f, null);
    }
    private void drawCircle() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mCarColor);
        paint.setAntiAlias(true);
        // The dot is centred vertically in the rectangle with radius textH/3; text size 28 and
        // padding 9 give centre y = 30 and radius about 9.3.
        mCanvas.drawCircle(10 * mDensity, (int) (0.75 * mTextH + mTopPadding), Math.abs(mTextH / 3), paint);
    }
    private void drawText( ) {
        RectF textAt = new RectF(7*mDensity, 0,     /*left,top*/
                (int)mTextW, (int)(1.5*mTextH));    /*right,bottom*/
		/*задаем высоту и ширину объекта с текстом*/
        textAt.right = mTextPaint.measureText(mCarNo, 0, mCarNo.length());
        textAt.bottom = mTextPaint.descent() - mTextPaint.ascent();
		/*двигаем объект с текстом, чтоб он был в центре квадрата*/
        textAt.left += (mRectangleRect.width() - textAt.right)/2.0f;
        textAt.top += (mRectangleRect.height() - textAt.bottom)/2.0f;
        // Subtracting the ascent turns the top of the text box into a baseline, and the padding
        // moves it below the arrow.
        mCanvas.drawText(mCarNo, textAt.left, textAt.top - mTextPaint.ascent() + mTopPadding, mTextPaint);
    }
    private void setTextPrefs( ) {
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.rgb(34, 34, 34));
        mTextPaint.setAntiAlias(true);

        mDensity = mContext.getResources().getDisplayMetrics().density;
        // Text size is 14 scaled by density and rounded; density 2 gives 28 pixels.
        int textSizeInSp = (int) (sTextSize * mDensity + 0.5f);
        mTextPaint.setTextSize(textSizeInSp);
    }

}
