/*
 * Keeps the car store and the map's statistics in step with car updates on a repeating timer. go()
 * must run first: it stores the map fragment and the car store, then starts a Timer whose task
 * runs at once and again every configured number of seconds. Each tick runs on the timer thread.
 * It moves the renderer's pending updated cars into the store, then queues the count refresh on
 * the AndroidAnnotations background executor. cancelTimers() stops the timer and also cancels any
 * count refresh that is queued or running.
 */
package com.draralor.automap.cars;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.CarsActiveChecker;
import com.draralor.automap.utils.Prefs;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.api.BackgroundExecutor;

@EBean
public class CarsTimers {
	private static final String LOG_TAG = CarsTimers.class.getSimpleName();
	private Timer mCarUpdateTimer;
	private Cars mCarStore;
	private MapFragment mMapFragment;

	public synchronized void go(MapFragment mapFragment) {
		mMapFragment = mapFragment;
		mCarStore = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
		long carsUpdateTime = Prefs.getCarsUpdateTime();

		mCarUpdateTimer = new Timer();
		CarUpdateTimerTask carUpdateTimerTask = new CarUpdateTimerTask();
		// The setting is in seconds, and Timer wants milliseconds: a setting of 30 gives a 30000
		// ms period. A setting of 0 or less makes schedule throw, because Timer needs a positive
		// period.
		mCarUpdateTimer.schedule(carUpdateTimerTask, 0, 1000 * carsUpdateTime);
	}

	public synchronized void cancelTimers() {
		// The id must match the @Background id on updateCarsCounts. Passing true also interrupts a
		// refresh that is already running.
		BackgroundExecutor.cancelAll("carsCounterTask", true);

		if (mCarUpdateTimer != null) {
			// A cancelled Timer cannot be reused, which is why go() always builds a new one. purge
			// then drops the cancelled task from the timer's queue.
			mCarUpdateTimer.cancel();
			mCarUpdateTimer.purge();
		}
	}

	public void saveUpdatedCars(
			ConcurrentHashMap<Long, Car> updatedCars) {
		if (updatedCars != null) {
			for (Map.Entry<Long, Car> carEntry : updatedCars
					.entrySet()) {
				// Each car is taken out before it is saved, so the next tick only stores cars
				// changed since, and one put back meanwhile is kept for it. A null map is skipped.
				updatedCars.remove(carEntry.getKey());
				mCarStore.setCar(carEntry.getValue());
			}
		}
	}

	/**
	 * Runs off the timer thread, so a tick returns as soon as the refresh is queued. The id lets
	 * cancelTimers stop it.
	 */
	@Background(id = "carsCounterTask")
	public void updateCarsCounts() {
		CarsActiveChecker.check();
		mMapFragment.getCarsStatistics().setCountCarsGroups();
		mMapFragment.getCarsStatistics().setCountCarsOrgs();
		mMapFragment.getCarsStatistics().countOfCars();
	}

	class CarUpdateTimerTask extends TimerTask {
		@Override
		public void run() {
			// Saving comes first, so the counts queued next already include this tick's updates.
			saveUpdatedCars(mMapFragment.getCarsRenderer()
					.getUpdatedCars());
			updateCarsCounts();

		}
	}
}
