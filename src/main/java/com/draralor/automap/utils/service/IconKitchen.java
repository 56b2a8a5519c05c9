package com.draralor.automap.utils.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Icon;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Icons;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.CarIconsPrefs;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.client.Response;

/**
 * Иконка может иметь 3 состояния.
 * Список иконок имеет eTag. Если он изменился, то для каждой иконки сравнивается
 * дата обновления с сохраненной в {@link CarIconsPrefs}; при более новой дате
 * все состояния иконки загружаются заново.
 * <p>
 * Отсутствующие файлы иконок загружаются всегда.
 */
public enum IconKitchen {
    INSTANCE;

    private final static String LOG_TAG = IconKitchen.class.getSimpleName();
    private final static int ICON_STATES = 3;

    /**
     * Blocks the caller until every icon state has been checked and, if needed, downloaded. Each
     * task runs on its own thread, and the pool is shut down once they are all done.
     */
    public void cook() {
        // The new eTag is saved here, before any download has run; a Processor whose changed icon
        // fails to download sets it back.
        boolean iconListChanged = isIconListChanged();

        Cars carStore = (Cars) StoreManager.getInstance().getStore( Stores.CARS );
        List<Integer> iconIdList = carStore.getIconsIdList();
        // When the list is empty, no pool is created and the method returns at once.
        if (iconIdList.size() > 0) {
            // One count per icon and state, for example 4 icons give 12.
            CountDownLatch latch = new CountDownLatch(iconIdList.size() * ICON_STATES);
            ExecutorService executorService = Executors.newFixedThreadPool(iconIdList.size() * ICON_STATES);
            for (int i = 0; i < iconIdList.size(); i++) {
                Integer iconId = iconIdList.get(i);
                // Because of the short-circuit, the icon date is checked and saved only when the
                // list eTag has changed.
                boolean iconChanged = iconListChanged && isIconChanged(iconId);
                for (int j = 0; j < ICON_STATES; j++) {
                    executorService.submit(new Processor(latch, iconId, j, iconChanged));
                }
            }
            try {
                // The latch always reaches zero, because loadIcon catches every exception and each
                // Processor counts down once.
                latch.await();
            } catch (InterruptedException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            executorService.shutdown();
        }
    }

    private boolean isIconListChanged() {
        Long oldETag = Prefs.getETag();
        Long newEtag = ((Icons) StoreManager.getInstance().getStore(Stores.ICONS)).getEtag();
        boolean changed = false;
        // A null new eTag counts as unchanged. The stored value starts at 0, so the first non-zero
        // eTag counts as a change.
        if (newEtag != null && !oldETag.equals(newEtag)) {
            changed = true;
            Prefs.setETag(newEtag);
        }
        Log.d(LOG_TAG, "icon list changed:" + changed);
        return changed;
    }

    private boolean isIconChanged(Integer iconId) {
        Icon icon = ((Icons) StoreManager.getInstance().getStore(Stores.ICONS)).getIconById(iconId);
        boolean result = false;
        // The new date is saved before its states are downloaded; a failed download sets it back.
        if (icon.getDateUpdate() > CarIconsPrefs.getDateUpdate(AutomapApplication.get(), iconId)) {
            CarIconsPrefs.setDateUpdate(AutomapApplication.get(), iconId, icon.getDateUpdate());
            result = true;
        }
        return result;
    }

    /**
     * Any failure is logged and swallowed, and in that case no file is written and false is
     * returned.
     */
    public boolean loadIcon(Integer iconId, Integer iconState, String iconsStoragePath) {
        try {
            Response response = Api.getService().getImageIcons(
                    TokenManager.getToken().getValue(),
                    iconId,
                    iconState
            );
            Bitmap bitmap = convertToBitmap(response);
            saveImage(bitmap, iconsStoragePath);
            return true;
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }
    }

    public Bitmap convertToBitmap(Response response) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(response.getBody().in());
        // Multiplies both sides, for example 40x30 at factor 2 becomes 80x60.
        int screenSize = Prefs.getScreenSize();
        bitmap = Bitmap.createScaledBitmap(
                bitmap,
                Math.round(bitmap.getWidth() * screenSize),
                Math.round(bitmap.getHeight() * screenSize),
                true);
        return bitmap;
    }

    /**
     * Writes icon.png into storageDir, replacing any existing file.
     */
    public void saveImage(Bitmap bitmap, String storageDir) throws IOException {
        File folder = new File(storageDir);
        if (!folder.exists()) {
            synchronized (this) {
                folder.mkdirs();
            }

        }
        //создаем новый файл
        FileOutputStream fileOut = new FileOutputStream(storageDir + "/icon.png");
        // PNG is lossless, so the quality argument of 0 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, fileOut);
        fileOut.flush();
        fileOut.close();
    }

    /**
     * One task per icon and state. It counts the latch down exactly once.
     */
    static class Processor implements Runnable {
        private final CountDownLatch latch;
        private final Integer iconId;
        private final Integer iconState;
        private final boolean iconChanged;

        public Processor(CountDownLatch latch, Integer iconId, Integer iconState, boolean iconChanged) {
            this.latch = latch;
            this.iconId = iconId;
            this.iconState = iconState;
            this.iconChanged = iconChanged;
        }

        @Override
        public void run() {
            String iconFolderPath = Utils.getIconDirPath(iconId, iconState);
            String iconPath = Utils.getIconPath(iconId, iconState);
            boolean iconFileExists = new File(iconPath).exists();
            // Downloads when the file is missing, or when the icon is newer than the saved date.
            // A changed icon that fails to download drops its saved date and the list eTag, so
            // the next cook checks it and downloads it again.
            if (!iconFileExists || iconChanged) {
                if (!IconKitchen.INSTANCE.loadIcon(iconId, iconState, iconFolderPath) && iconChanged) {
                    CarIconsPrefs.setDateUpdate(AutomapApplication.get(), iconId, 0L);
                    Prefs.setETag(0L);
                }
            }
            latch.countDown();
        }
    }
}
