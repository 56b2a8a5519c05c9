/*
 * osmdroid resource proxy that swaps in the app's own drawables for the person and direction-arrow
 * markers. Any other marker is loaded as the library's PNG of the same enum name from the
 * classpath. Bitmaps are decoded with options, set by reflection, that scale from the default
 * density to the display's density. When those options cannot be built, decoding runs with none.
 */
package com.draralor.automap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyDefaultResourceProxyImpl extends DefaultResourceProxyImpl {
    /**
     * The logger is named after the parent class, so messages appear under its name.
     */
    private static final Logger logger = LoggerFactory.getLogger(DefaultResourceProxyImpl.class);

    private Context context;
    private DisplayMetrics mDisplayMetrics;

    public MyDefaultResourceProxyImpl(final Context pContext) {
        super(pContext);
        context = pContext;
        mDisplayMetrics = pContext.getResources().getDisplayMetrics();
    }

    @Override
    public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {

        InputStream in = null;
        try {
            // The enum constant's name plus ".png", resolved relative to ResourceProxy's package.
            final String resName = pResId.name().concat(".png");
            Bitmap bitmap;

            final BitmapFactory.Options opts;
            // Options are built only when display metrics were obtained in the constructor.
            if (mDisplayMetrics != null) {
                opts = getBitmapOptions();
            }  else {
                opts = null;
            }

            if (pResId == ResourceProxy.bitmap.person) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.location, opts);
            } else if (pResId == ResourceProxy.bitmap.direction_arrow) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_on_move, opts);
            }  else {
                in = ResourceProxy.class.getResourceAsStream(resName);
                if (in == null) {
                    // This reaches the caller; finally has no stream to close, because in is null.
                    throw new IllegalArgumentException("Resource not found: " + resName);
                }

                bitmap = BitmapFactory.decodeStream(in, null, opts);
            }

            return bitmap;
        } catch (final OutOfMemoryError e) {
            Crashlytics.logException(e);
            logger.error("OutOfMemoryError getting bitmap resource: " + pResId);
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException ignore) {
                    Crashlytics.logException(ignore);
                }
            }
        }
    }

    private BitmapFactory.Options getBitmapOptions() {
        try {
            // DENSITY_DEFAULT is static, hence getInt(null). It becomes inDensity, while the
            // device dpi becomes inTargetDensity. On a 320 dpi device that gives 320/160, so
            // bitmaps decode at twice their pixel size.
            Field fDefaultDensity = DisplayMetrics.class.getDeclaredField("DENSITY_DEFAULT");
            Field fOptsDensity = BitmapFactory.Options.class.getDeclaredField("inDensity");
            Field fOptsTargetDensity = BitmapFactory.Options.class.getDeclaredField("inTargetDensity");
            Field fDisplayDensity = DisplayMetrics.class.getDeclaredField("densityDpi");

            BitmapFactory.Options opts = new BitmapFactory.Options();
            fOptsDensity.setInt(opts, fDefaultDensity.getInt(null));
            fOptsTargetDensity.setInt(opts, fDisplayDensity.getInt(mDisplayMetrics));

            return opts;
        } catch (final IllegalAccessException | NoSuchFieldException ignore) {
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return null;
    }
}
