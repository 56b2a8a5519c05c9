/*
 * Shows an info popup for a car marker on the osmdroid map and keeps that marker's icon in step
 * with the popup. onOpen takes the Car from the marker, blanks the texts when the car differs from
 * the last one, starts an UpdateCarInfo task and switches the icon to its selected state. The task
 * resolves the car's organization, model, mark and group names from the stores on a worker thread,
 * then fills the views on the UI thread. updatePosition re-anchors an open popup and refreshes it,
 * and onClose restores the active or inactive icon and drops the marker and car. isOpened and
 * mUpdateInfoStopped are read and written by both the UI-side methods and the background task.
 */
package com.draralor.automap.osmdroid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.enums.CarIconState;
import com.draralor.automap.enums.CarIconType;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.CarFragment;
import com.draralor.automap.fragments.FragmentsCallbacks;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.CarMark;
import com.draralor.automap.models.storeModels.CarModel;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.network.NetworkUtil;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.stores.CarModels;
import com.draralor.automap.stores.Groups;
import com.draralor.automap.stores.Marks;
import com.draralor.automap.stores.Organizations;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.CarsActiveChecker;
import com.draralor.automap.utils.IconUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.views.MapView;

public class CarInfoWindow extends MarkerInfoWindow {

    private static final String LOG_TAG = "CarInfoWindow";

    private InfoWindowListener mListener;
    private Car mCar;
    private MarkerWrapper mMarker;
    /**
     * Field initializers run after the super constructor returns, so mView already holds the
     * inflated layout when these lookups run.
     */
    private TextView popupTitle = (TextView) mView.findViewById(R.id.popup_title);
    private TextView modelText = (TextView) mView.findViewById(R.id.modelText);
    private TextView groupText = (TextView) mView.findViewById(R.id.groupText);
    private TextView organizationText = (TextView) mView.findViewById(R.id.organizationText);
    private TextView speedText = (TextView) mView.findViewById(R.id.speedText);
    private TextView updateText = (TextView) mView.findViewById(R.id.updateText);
    private Button btnMore = (Button) mView.findViewById(R.id.btnMore);

    /**
     * Pattern puts two spaces between date and time and leaves a trailing space; the instance is
     * shared by every UpdateCarInfo run.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss ");
    private boolean mUpdateInfoStopped = false;
    /**
     * Volatile because UpdateCarInfo.doInBackground reads it on a worker thread while onOpen and
     * onClose write it on the UI thread.
     */
    private volatile boolean isOpened = false;
    private Context mContext;


    public CarInfoWindow(int layoutResId, MapView mapView, InfoWindowListener listener) {
        super(layoutResId, mapView);
        // The map's context is kept for icon loading and for the offline toast.
        mContext = mapView.getContext();
        this.mListener = listener;
    }

    @Override
    public void onOpen(Object item) {
        isOpened = true;
        if (mListener != null) mListener.onOpen();
        // The flag is set by every UpdateCarInfo run that gets past its null check while the window
        // is open, and only onClose clears it. While it is set, reopening keeps the current marker
        // and car and starts no refresh.
        if (mUpdateInfoStopped) return;
        // The item must be a MarkerWrapper whose related object is a Car; anything else fails
        // these casts.
        mMarker = (MarkerWrapper) item;
        Car car = (Car) mMarker.getRelatedObject();
        // After onClose mCar is null, so opening again always counts as a new car and blanks the
        // views first.
        if (!car.equals(mCar)) {
            mCar = car;
            // Blanking shows the download placeholder until the background lookup fills the real
            // values.
            clearCarInfo();
        }
        updateCarInfo();
        changeIcon(CarIconState.SELECTED, mMarker, mCar);
    }

    private void updateCarInfo() {
        new UpdateCarInfo().execute();
    }

    public void updatePosition() {
        // A closed popup has no marker to follow, and mMarker is null after onClose.
        if (!isOpened) return;
        if (mMarker.getInfoWindow() == null) return;
        Log.d(LOG_TAG, "updatePosition");
        MapView.LayoutParams params = (MapView.LayoutParams) this.getView().getLayoutParams();
        // Moving the layout params' geoPoint to the marker's current position makes the popup
        // follow a car that has moved.
        params.geoPoint = mMarker.getPosition();
        getView().setLayoutParams(params);
        this.getView().invalidate();
        updateCarInfo();
        // Re-applying the selected icon also re-applies the DIM_2 rotation from the car's latest
        // direction.
        changeIcon(CarIconState.SELECTED, mMarker, mCar);
    }


    public void onClustered(MarkerWithLabel marker) {
        if (!isOpened) return;
        // Only the marker this popup currently belongs to is acted on; other clustered markers are
        // ignored.
        if (marker != mMarker) return;
        if (mMarker.getInfoWindow() == null) return;
        mMarker.getInfoWindow().close();
        mMarker = marker;

    }

    @Override
    public void onClose() {
       // Clearing both flags first means a task still running sees the popup as closed, leaves
       // mUpdateInfoStopped unset and skips filling the views.
       mUpdateInfoStopped = false;
       isOpened = false;
        // The icon goes back to the active or inactive look depending on CarsActiveChecker; mCar
        // must still be set here because changeIcon reads its icon type.
        if (CarsActiveChecker.isCarActive(mCar)) {
            changeIcon(CarIconState.ACTIVE, mMarker, mCar);
        } else {
            changeIcon(CarIconState.INACTIVE, mMarker, mCar);
        }
        mMarker = null;
        mCar = null;
        super.onClose();
    }

    private void clearCarInfo() {
        // The marker's own title is reset too, so it shows no stale text for the new car.
        mMarker.setTitle("");
        popupTitle.setText("");
        modelText.setText("");
        groupText.setText("");
        organizationText.setText("");
        speedText.setText(getView().getResources().getString(R.string.download));
        updateText.setText("");
    }

    /**
     * Rotation is applied on the calling thread and only for DIM_2 icons. The icon is loaded on a
     * background thread and set on the UI thread, using the marker and car passed in rather than
     * the fields that onClose nulls.
     */
    private void changeIcon(final CarIconState iconState, final MarkerWrapper marker, final Car car) {
        // The icon type is compared with DIM_2's value, and the Number direction is truncated to
        // whole degrees.
        if (car.getIconType().equals(CarIconType.DIM_2.getValue())) {
            marker.setRotation(car.getDirection().intValue());
        }
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                return IconUtils.INSTANCE.loadIcon(car, iconState.getValue(), mContext);
            }

            @Override
            protected void onPostExecute(Drawable icon) {
                marker.setIcon(icon);
                // Redrawing the map is needed for the newly set icon to appear.
                mMapView.invalidate();
            }
        }.execute();
    }

    /**
     * Results go into this task's fields in doInBackground and only reach the views in
     * onPostExecute, so views are touched only on the UI thread.
     */
    private class UpdateCarInfo extends AsyncTask<Void, Void, Void> {

        String mTitle, mFormattedDate;
        String mCarModelName, mGroupName, mOrgName;
        @Override
        protected Void doInBackground(Void... params) {
            // mCar is null once the popup was closed before the task started.
            if (mCar == null) return null;
            try {
                Long carLastUpdate = mCar.getLastUpdate();
                // The last-update value is unboxed into a Date, so a null value throws and ends in
                // the catch below.
                mFormattedDate = sdf.format(new Date(carLastUpdate));
                Organizations orgStore   = (Organizations) StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);
                CarModels carModelStore  = (CarModels) StoreManager.getInstance().getStore(Stores.CAR_MODELS);
                Marks markStore          = (Marks) StoreManager.getInstance().getStore(Stores.MARKS);
                Groups groupStore        = (Groups) StoreManager.getInstance().getStore(Stores.GROUPS);

                Organization   org       = orgStore.getById(mCar.getOrganizationId());
                mOrgName                 =  org == null ? "" : org.getName();
                CarModel model           = carModelStore.getById(mCar.getModelId());
                mCarModelName            = model == null ? "" : model.getName();
                CarMark mark             = markStore.getById(mCar.getMarkId());
                String carMarkName       = mark == null ? "" : mark.getName();
                Group group              = groupStore.getById(mCar.getGroupId());
                mGroupName               = group == null ? "" : group.getName();
                // Any missing lookup leaves an empty name in its view and sends the car's text
                // form with a logged exception.
                if(org == null || model == null || mark == null || group == null) {
                    Crashlytics.setString("Car", mCar.toString());
                    Crashlytics.logException(new Exception("Car with strange fields"));
                }
                // A car number A123 with mark name M gives the title "A123 (M)"; with no mark
                // found it becomes "A123 ()".
                mTitle = mCar.getCarNo() + " (" + carMarkName + ")";
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled rather than onPostExecute, so the
                // views keep their placeholders.
                this.cancel(false);
            } finally {
                // Runs on success and on failure alike. A window closed meanwhile keeps the flag
                // onClose cleared, so the next onOpen takes its marker and car.
                if (isOpened) mUpdateInfoStopped = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isCancelled()) return;
            // A popup closed while the lookup ran is left untouched.
            if (!isOpened) return;
            mMarker.setTitle(mTitle);
            popupTitle.setText(mTitle);
            modelText.setText(mCarModelName);
            groupText.setText(mGroupName);
            organizationText.setText(mOrgName);
            // Speed goes through the km_h format string with the car's current speed.
            speedText.setText(getView().getResources().getString(R.string.km_h, mCar.getSpeed()));
            updateText.setText(mFormattedDate);
            // The listener is replaced on each refresh; it reads mCar only when clicked.
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkUtil.isOnline()) {
                        Toast.makeText(mContext, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ((FragmentsCallbacks) mMapView.getContext()).getNavigationHelper().setFragment(CarFragment.newInstance(mCar.getId()), true);
                }
            });
        }
    }

    /**
     * Returns null after onClose.
     */
    public MarkerWrapper getLastMarker() {
        return mMarker;
    }

    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Returns null after onClose, and stays null until the next onOpen.
     */
    public Car getCar() {
        return mCar;
    }
}
