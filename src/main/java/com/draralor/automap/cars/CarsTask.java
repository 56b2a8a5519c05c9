/*
 * Builds the car markers for CarsRenderer.render off the UI thread. doInBackground takes the
 * listener from its first argument, publishes the tagged counts summed over selected groups, and
 * has the listener create a fresh cluster. It then asks the renderer to create a marker for every
 * store car that isCarToDraw accepts. Progress and completion reach the listener on the UI thread
 * through onProgressUpdate and onPostExecute; Android skips onPostExecute for a cancelled task.
 */
package com.draralor.automap.cars;

import android.os.AsyncTask;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * ассинхронная таска , для отрисовки маашинок
 */
public class CarsTask extends AsyncTask<ICarTask, Integer, Void> {
    private static final String LOG_TAG = CarsTask.class.getSimpleName();
    private CarsRenderer mCarsRenderer;
    private ICarTask listener;

    public CarsTask(CarsRenderer renderer) {
        mCarsRenderer = renderer;
    }

    @Override
    protected Void doInBackground(ICarTask... params) {
        // Kept in a field because onProgressUpdate and onPostExecute need it; it is set before
        // publishProgress is called.
        listener = params[0];
        int countActive = 0;
        int countInactive = 0;
        int countTotal = 0;

        Store groupStore = StoreManager.getInstance().getStore(Stores.GROUPS);
        List<Group> listGroups = groupStore.getAll();
        List<Long> groupsIds = new ArrayList<>();
        for (Group listGroup : listGroups) {
            if (listGroup.isSelected()) {
                groupsIds.add(listGroup.getId());

                countActive += listGroup.getActiveTagged();
                countInactive += listGroup.getInactiveTagged();
                countTotal += listGroup.getTotalTagged();
            }
        }
        publishProgress(countActive, countInactive, countTotal);

        List<Car> carsToDraw = new ArrayList<>();
        List<Car> carList = ((Cars) StoreManager.getInstance().getStore(Stores.CARS)).getAll();

        // Must come before the loop, since createMarker adds to the cluster this creates.
        listener.setClusters();
        for (Car instance : carList) {
            if (isCarToDraw(instance, groupsIds)) {
                carsToDraw.add(instance);
                mCarsRenderer.createMarker(instance);
            }
        }
        return null;
    }

    // -1 - машинка с ошибкой, 1 - активная
    private boolean isCarToDraw(Car instance, List<Long> groupsIds) {
        boolean isCarTagSelected = true;
        // A null or empty tag filter lets every car pass.
        if (!(mCarsRenderer.getCarsTagIds() == null || mCarsRenderer.getCarsTagIds().size() == 0)) {
            isCarTagSelected = Cars.isCarTagSelected(instance, mCarsRenderer.getCarsTagIds());
        }
        boolean showInactiveCars = Prefs.getShowInactiveCars();
        // A car is drawn only if its group is selected, its state is not -1, it is active or
        // inactive cars are shown, and it passes the tag filter. Example: a car in state 0 with
        // inactive cars hidden is skipped.
        return !(!groupsIds.contains(instance.getGroupId()) || instance.getActiveState() == -1
                ||
                (!showInactiveCars && instance.getActiveState() != 1) || !isCarTagSelected);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.updateCarCounts(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        listener.onPost();
    }
}
