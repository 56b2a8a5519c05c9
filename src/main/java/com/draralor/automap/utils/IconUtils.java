/*
 * Single-instance enum that turns car icons into Drawables. loadIcon checks a bitmap cache keyed
 * by the icon directory path. On a miss it downloads the file if it is absent, blocking the caller
 * until the download task ends, then decodes it, falls back to a bundled default and caches the
 * result. A 3D icon is a strip of eight views, and a slice is cut from it by heading. The cache is
 * a plain HashMap and nothing removes its entries.
 */
package com.draralor.automap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.utils.service.IconKitchen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public enum IconUtils {

    INSTANCE;

    /**
     * iconType 1 selects the sprite-strip path. Any other value is used as a single whole image.
     */
    private final int ICON_TYPE_3D = 1;
    private final String LOG_TAG = IconUtils.class.getSimpleName();

    /**
     * Keyed by directory path, which comes from the icon index and state. A null bitmap is cached
     * when even the default fails to decode.
     */
    private HashMap<String, Bitmap> mIconsCache = new HashMap<String, Bitmap>();


    public Drawable loadIcon(final Car car, int iconState, Context context) {
        int iconIndex = car.getIconId();
        // The heading is truncated before widening, so 93.7 becomes 93.0.
        float direction = car.getDirection().intValue();
        Integer iconType = car.getIconType();
        return loadIcon(iconIndex, iconState, direction, iconType, context);
    }

    public Drawable loadIcon(int iconIndex, int iconState, float direction, Integer iconType, Context context) {
        Bitmap bitmap;
        String iconDirPath = Utils.getIconDirPath(iconIndex, iconState);
        File iconFile = new File(Utils.getIconPath(iconIndex, iconState));

        // One cached strip serves every direction; cropping makes a new bitmap on each call.
        if(mIconsCache.containsKey(iconDirPath)) {
            bitmap = mIconsCache.get(iconDirPath);
        } else {
            if(!iconFile.exists()){  // Файл с картинкой не существует, попробуем загрузить с сервера (только в том случае если в кеше нет данной)
                reloadFile(iconIndex, iconState, iconDirPath);
            }
            // Null if the file is still missing after the download, or cannot be decoded.
            bitmap = fromFile(iconFile);
            if (bitmap == null) { //Если иконки не существует даже на сервере то возьмем дефолтовую заглушку
                bitmap = getDefaultCarIconBitmap(iconType, iconState, context);
            }
            // The fallback is cached too, so while this cache lives the file is not read again for
            // this key.
            mIconsCache.put(iconDirPath, bitmap);
        }

        return bitmapToCarIcon(bitmap, direction, iconType);
    }

    private Bitmap fromFile(final File file) {
        FileInputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream = new FileInputStream(file);
            // decodeStream returns null for data it cannot decode.
            bitmap = BitmapFactory.decodeStream(inputStream, null, createOptions());
        } catch (FileNotFoundException fileNotFoundEx) {
            Crashlytics.logException(fileNotFoundEx);
            fileNotFoundEx.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException ignore) {
                }
            }
        }

        return bitmap;
    }

    private BitmapFactory.Options createOptions() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 keeps no alpha and takes 2 bytes per pixel. inScaled false keeps the strip at
        // file width, so dividing it into eighths stays exact.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inScaled = false;
        return options;
    }

    private Drawable bitmapToCarIcon(Bitmap bitmap, float direction, Integer iconType) {

        if (iconType == ICON_TYPE_3D) {
            bitmap = cropBitmap(bitmap, direction);
        }
        return new BitmapDrawable(bitmap);
    }

    private Bitmap cropBitmap(Bitmap bitmap, float direction) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int left = 0;
        // Integer division gives eight equal frames. A width of 100 gives frames 12 px wide, and
        // the last 4 px are never shown.
        int dif = width / 8;
        if (direction < 0) {
            // A single wrap is applied, so -90 becomes 270.
            direction = 360 + direction;
        }
        double delta = 22.5;
        // Each frame covers 45° centred on a compass point. Frame order in the strip runs 180,
        // 225, 270, 315, 0, 45, 90, 135. For example, heading 100 with width 800 gives dif 100 and
        // left 600.
        if (direction >= (360 - delta) || direction < (0 + delta)) {
            left = dif * 4;
        } else if (direction >= (45 - delta) && direction < (45 + delta)) {
            left = dif * 5;
        } else if (direction >= (90 - delta) && direction < (90 + delta)) {
            left = dif * 6;
        } else if (direction >= (135 - delta) && direction < (135 + delta)) {
            left = dif * 7;
        } else if (direction >= (180 - delta) && direction < (180 + delta)) {
            left = dif * 0;
        } else if (direction >= (225 - delta) && direction < (225 + delta)) {
            left = dif * 1;
        } else if (direction >= (270 - delta) && direction < (270 + delta)) {
            left = dif * 2;
        } else if (direction >= (315 - delta) && direction <= (315 + delta)) {
            left = dif * 3;
        }
        // Cuts one frame: a column dif wide at left, at full height.
        bitmap = Bitmap.createBitmap(bitmap, left, 0, dif, height);
        return bitmap;
    }

    private void reloadFile(final int iconId, final int iconState, final String iconDirPath) {
        Log.e(LOG_TAG, "reload file!!!!");
        // The caller waits on this latch until the background task's loadIcon call returns. If the
        // wait is interrupted, decoding goes ahead anyway.
        final CountDownLatch latch = new CountDownLatch(1);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                IconKitchen.INSTANCE.loadIcon(iconId, iconState, iconDirPath);
                latch.countDown();
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * States 0 and 2 have their own defaults; any other state uses the _1 drawable. If the context
     * is null, getResources throws, so this yields null.
     */
    private Bitmap getDefaultCarIconBitmap(int iconType, int iconState, Context context) {
        int res;
        if (iconType == ICON_TYPE_3D) {
            switch (iconState) {
                case 0:
                    res = R.drawable.default_3d_car_0;
                    break;
                case 2:
                    res = R.drawable.default_3d_car_2;
                    break;
                default:
                    res = R.drawable.default_3d_car_1;
                    break;
            }
        } else {
            switch (iconState) {
                case 0:
                    res = R.drawable.default_2d_car_0;
                    break;
                case 2:
                    res = R.drawable.default_2d_car_2;
                    break;
                default:
                    res = R.drawable.default_2d_car_1;
                    break;
            }
        }

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(context.getResources(), res);
        } catch (NullPointerException wrongContextException) {
            bitmap = null;
            Crashlytics.logException(wrongContextException);
        }
        return bitmap;
    }
}
