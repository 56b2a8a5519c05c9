/*
 * Shows one car's detail screen. The car's cached record comes from the shared stores and sets the
 * title, then getCarInfo fetches the full record and the custom-field definitions on the
 * "carInfoThread" background thread. On success the UI thread fills the header, photo and
 * custom-field table, and starts two more lookups: the street address on "addressThread" and the
 * active driver's phone in an AsyncTask, whose result closes the progress dialog. mCarSingle and
 * mCustomFields are written on the background thread and read on the UI thread only after both are
 * set. The lifecycle callbacks cancel the photo load, both background ids and the phone task, so
 * late results don't reach destroyed views.
 */
package com.draralor.automap.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.Address;
import com.draralor.automap.models.CarSingle;
import com.draralor.automap.models.CustomField;
import com.draralor.automap.models.CustomFieldValue;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.CarMark;
import com.draralor.automap.models.storeModels.CarModel;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

@EFragment(R.layout.fragment_car)
public class CarFragment extends BaseFragment {

    private static final String LOG_TAG = "CarFragment";

    /**
     * Read from the "carId" argument set by newInstance. It keys the store lookup, the car
     * request, the driver request and the gauges and reports-list screens.
     */
    @FragmentArg("carId")
    Long mCarId;

    @ViewById
    ProgressBar progress;

    @ViewById
    RelativeLayout imageContainer;

    @ViewById
    ImageView photo;

    @ViewById
    TextView carNoNameField;

    @ViewById
    TextView markModelField;

    @ViewById
    TextView glonassIdField;

    @ViewById
    TextView groupOrgField;

    @ViewById
    TextView updated;

    @ViewById
    TextView number;

    @ViewById
    TextView speed;

    @ViewById
    TextView address;

    @ViewById
    TableLayout carInfoTable;

    /**
     * The cached car from the CARS store. It supplies the mark, model, organization and group ids,
     * the coordinates, the speed and the last-update time.
     */
    private Car mCar;
    /**
     * The full car record from the server. It is null until getCarInfo succeeds, and then supplies
     * the photo flag, the custom-field values, the device-phone fallback and the note.
     */
    private CarSingle mCarSingle;
    /**
     * Custom-field definitions, used to name, hide and format the values in mCarSingle.
     */
    private List<CustomField> mCustomFields;
    /**
     * Kept so that onDestroy can cancel the driver-phone lookup.
     */
    private AsyncTask<Void, Void, String> mPhoneTask;

    private Store carStore;
    private Store markStore;
    private Store modelStore;
    private Store orgStore;
    private Store groupStore;

    private FragmentsCallbacks mCallbacks;

    public static CarFragment newInstance(Long carId) {
        CarFragment fragment = new CarFragment_();
        Bundle args = new Bundle();
        args.putLong("carId", carId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress dialog is closed on every pause, whether or not the loads have finished.
        dismissProgressDialog();
    }

    @Override
    public void onDestroyView() {
        // The photo's callback touches the views, which go with the view.
        Picasso.with(getActivity()).cancelRequest(photo);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true to cancelAll also interrupts a task already running under that id, not just
        // the queued ones.
        BackgroundExecutor.cancelAll("carInfoThread", true);
        BackgroundExecutor.cancelAll("addressThread", true);
        // The phone lookup's result would reach views that are gone.
        if (mPhoneTask != null) {
            mPhoneTask.cancel(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hands the detached fragment to the application's reference watcher.
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Order matters here. The stores must exist before prepareTitle reads the car, and mCallbacks
     * must be set before getCarInfo starts, because showError uses it on a failed request to
     * remove this fragment.
     */
    @AfterViews
    public void main() {
        showProgressDialog();
        prepareStores();
        prepareTitle();
        showTitle();
        mCallbacks = (FragmentsCallbacks) getActivity();
        getCarInfo();
    }

    private void prepareTitle() {
        // The store entry is cast to Car, and the title shown is its car number.
        mCar = (Car) carStore.getById(mCarId);
        mTitle = mCar.getCarNo();
    }

    private void prepareStores() {
        carStore = StoreManager.getInstance().getStore(Stores.CARS);
        markStore = StoreManager.getInstance().getStore(Stores.MARKS);
        modelStore = StoreManager.getInstance().getStore(Stores.CAR_MODELS);
        orgStore = StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);
        groupStore = StoreManager.getInstance().getStore(Stores.GROUPS);
    }

    /**
     * Both requests run on this thread one after the other, so a failure in the first skips the
     * second. Connection, server and not-found failures post a toast and remove the fragment,
     * while an access-denied failure is only logged.
     */
    @Background(id = "carInfoThread")
    public void getCarInfo() {
        Token token = TokenManager.getToken();
        try {
            mCarSingle = Api.getService().getCar(mCarId, token.getValue());
            mCustomFields = Api.getService().getCustomfields(token.getValue());
        } catch (NoConnectionException e) {
            showError(getString(R.string.no_connection));
            e.printStackTrace();
        } catch (NoHttpResponseException e) {
            showError(getString(R.string.server_is_not_available));
        } catch (AccessDeniedException e) {
            e.printStackTrace();
        } catch (ResourcesNotFoundedException e) {
            showError(getString(R.string.not_found_404));
            e.printStackTrace();
        }
        // Both show methods are @UiThread, so these calls are posted to the main thread (and
        // skipped if the view is gone by then, as setAddress and showError are). When
        // either request failed, only the progress dialog is dismissed, on the main thread too:
        // the dialog is a fragment that the main thread may still be creating.
        if (mCarSingle != null && mCustomFields != null) {
            mCarSingle.getHasPic();
            showMainObjectInfo();
            showCustomFields();
        } else {
            dismissProgressOnUiThread();
        }
    }

    @UiThread
    void dismissProgressOnUiThread() {
        dismissProgressDialog();
    }

    /**
     * Posted to the main thread and dropped if the view is gone. After the toast it pops this
     * fragment through the activity's navigation helper.
     */
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void showError(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        mCallbacks.getNavigationHelper().removeFragment();
    }

    /**
     * For each value in the car's custom-field map, scans the definitions for the one with the
     * same id. The first match decides, and the value becomes a row only if that definition is
     * visible; values with no matching definition are skipped. For example, a value with field id
     * 5 and a visible definition 5 named "Color" with format "text" becomes the row Color | its
     * text. Rows appear in the map's iteration order.
     */
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void showCustomFields() {
        Map<String, CustomFieldValue> fields = mCarSingle.getCarInfo().getCustomFields();
        for (Map.Entry<String, CustomFieldValue> entry : fields.entrySet()) {
            Long fieldId = entry.getValue().getFieldId();
            for (CustomField customField : mCustomFields) {
                if (customField.getId().equals(fieldId)) {
                    if (customField.getVisible()) {
                        addrow(customField.getName(), getSpecifiedValue(entry.getValue().getValue(), customField.getFormat()));
                    }
                    break;
                }
            }


        }

    }

    /**
     * Turns one raw value into display text according to the definition's format. A null value
     * gives " - " whatever the format. "date" expects a Double of milliseconds, drops the fraction
     * and formats it in the device's default locale and time zone. "bool" expects a Boolean and
     * maps it to the yes/no strings. Any other format expects the value to be a String already.
     * For example, a "bool" value of true shows R.string.yes.
     */
    private String getSpecifiedValue(Object value, String format) {
        String str = "";
        if (value == null) {
            str = " - ";
        } else {
            switch (format) {
                case "date":
                    Long longValue = ((Double) value).longValue();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss ");
                    Date valueDate = new Date(longValue);
                    str = sdf.format(valueDate);
                    break;
                case "bool":
                    str = ((Boolean) value) ? getResources().getString(R.string.yes) : getResources().getString(R.string.no);
                    break;
                default:
                    str = (String) value;
            }
        }
        return str;
    }

    /**
     * Appends one two-column row to carInfoTable. The name is grey and right-aligned with 5 dp of
     * left padding; the value is dark grey and left-aligned with a 20 dp left margin. Both columns
     * can wrap onto several lines.
     */
    private void addrow(String key, String value) {
        TableRow row = new TableRow(getActivity());
        TextView column_key = new TextView(getActivity());
        column_key.setText(key);
        column_key.setTextSize(14);
        column_key.setPadding(Utils.dpToPixels(5, getActivity()), 0, 0, 0);

        column_key.setSingleLine(false);
        column_key.setTextColor(Color.parseColor("#6c6c6c"));
        column_key.setGravity(Gravity.RIGHT);
        row.addView(column_key);

        // Caps the name column at half the table width once the table has been laid out.
        setMaxWidth(column_key);
        TextView column_value = new TextView(getActivity());
        column_value.setText(value);
        column_value.setTextSize(14);
        column_value.setSingleLine(false);
        column_value.setTextColor(Color.parseColor("#222222"));
        column_value.setGravity(Gravity.LEFT);
        TableRow.LayoutParams params_value = new TableRow.LayoutParams();
        params_value.setMargins(Utils.dpToPixels(20, getActivity()), 0, 0, 0);
        row.addView(column_value, params_value);
        carInfoTable.addView(row);
    }

    /**
     * The table's width is 0 until layout, so the cap is set from a global-layout listener that
     * removes itself after its first call. Each row registers its own listener. For example, a
     * table 720 px wide limits each name to 360 px. removeGlobalOnLayoutListener is the pre-API 16
     * name for the same removal.
     */
    private void setMaxWidth(final TextView view) {
        final ViewTreeObserver vto = carInfoTable.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                view.setMaxWidth(carInfoTable.getWidth() / 2);
                ViewTreeObserver obs = carInfoTable.getViewTreeObserver();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }

            }
        });
    }

    /**
     * Starts the photo load and the address lookup first, then fills the header from mCar and from
     * the mark, model, organization and group it references in the stores. Of mCarSingle, only the
     * photo flag is used here. The driver-phone lookup starts last, and its result closes the
     * progress dialog.
     */
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void showMainObjectInfo() {
        loadIconsAndShow();
        getAddress();
        CarMark carMark = (CarMark) markStore.getById(mCar.getMarkId());
        CarModel carModel = (CarModel) modelStore.getById(mCar.getModelId());
        Organization organization = (Organization) orgStore.getById(mCar.getOrganizationId());
        Group group = (Group) groupStore.getById(mCar.getGroupId());
        String carNoNameValue = mCar.getCarNo() + " " + mCar.getName();
        carNoNameField.setText(carNoNameValue);
        String markModelValue = carMark.getName() + " " + carModel.getName();
        markModelField.setText(markModelValue.toUpperCase());
        glonassIdField.setText(getString(R.string.glonass_id, mCar.getGlonassId().toString()));
        String groupOrgTitle = group.getName() + " (" + organization.getName() + ")";
        groupOrgField.setText(groupOrgTitle);
        speed.setText(getResources().getString(R.string.km_h, mCar.getSpeed()));
        // lastUpdate is taken as milliseconds since the epoch and formatted with the same pattern
        // as the date custom fields.
        Long carLastUpdate = (mCar.getLastUpdate());
        Date date = new Date(carLastUpdate);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss ");
        String formattedDate = sdf.format(date);
        updated.setText(formattedDate);
        getDriverPhone();

    }

    /**
     * Runs on the UI thread from onPostExecute. The active driver's phone wins, and an empty one
     * falls back to the device phone from mCarSingle. When both are missing or empty, the no-phone
     * text is shown in grey italics with auto-linking turned off. This is where a successful load
     * closes the progress dialog.
     */
    private void showPhone(String phone) {
        String devphone = "";
        if (!phone.isEmpty()) {
            devphone = phone;
        } else {
            devphone = mCarSingle.getDevphone();
        }
        if (devphone == null || devphone.isEmpty()) {
            devphone = getString(R.string.no_phone);
            number.setAutoLinkMask(0);
            number.setTypeface(null, Typeface.ITALIC);
            number.setTextColor(Color.parseColor("#6c6c6c"));
        }
        number.setText(devphone);
        dismissProgressDialog();
    }

    /**
     * Downloads the car's driver assignments as a JSON array and returns the "phone" of the first
     * entry whose "active" is true. Any request, read or JSON error is logged, and the method
     * returns the phone found so far, or "" if none. For example,
     * [{"active":false},{"active":true,"driver":{"phone":"123"}}] returns "123".
     */
    private void getDriverPhone() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... strings) {
                String phone = "";
                try {
                    Token token = TokenManager.getToken();
                    Response response = Api.getService().getDrivers(mCarId, token.getValue());
                    JSONArray jsonArray = new JSONArray(Utils.convertStreamToString(response.getBody().in()));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject driverInfo = jsonArray.getJSONObject(i);
                        Boolean isActiveDriver = driverInfo.getBoolean("active");
                        if (isActiveDriver) {
                            JSONObject driver = driverInfo.getJSONObject("driver");
                            phone = driver.getString("phone");
                            break;
                        }
                    }
                } catch (NoConnectionException | AccessDeniedException | ResourcesNotFoundedException | NoHttpResponseException | IOException | JSONException e) {
                    e.printStackTrace();
                }
                return phone;
            }

            @Override
            protected void onPostExecute(String phone) {
                // Not reached once onDestroy has cancelled the task, because AsyncTask then calls
                // onCancelled instead.
                showPhone(phone);
            }
        };
        // execute() returns the task itself, which is what onDestroy cancels.
        mPhoneTask = task.execute();
    }

    /**
     * Asks the server to reverse-geocode the car's stored coordinates in the device language. It
     * shows the first result's label, or "-" when the request fails or returns nothing.
     */
    @Background(id = "addressThread")
    public void getAddress() {
        Token token = TokenManager.getToken();
        List<Address> address = null;
        try {
            address = Api.getService().getAddress(mCar.getLat(), mCar.getLon(), token.getValue(),
                    Locale.getDefault().getLanguage());
        } catch (NoConnectionException | NoHttpResponseException | AccessDeniedException | ResourcesNotFoundedException e) {
            e.printStackTrace();
        }
        String addressValue;
        if (address == null || address.isEmpty()) {
            addressValue = "-";
        } else {
            addressValue = address.get(0).getLabel();
        }
        setAddress(addressValue);
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void setAddress(String addressValue) {
        address.setText(addressValue);
    }

    /**
     * When the car record says it has a picture, the image container is shown and Picasso loads
     * the picture into photo. Success hides the container's spinner, and failure hides the whole
     * container. Without a picture the container is hidden at once.
     */
    private void loadIconsAndShow() {
        if (mCarSingle.getHasPic()) {
            setPhotoVisibility(true);
            String imageUrl = getImageUrl();
            Picasso.with(getActivity()).load(imageUrl).into(photo, new Callback() {
                @Override
                public void onSuccess() {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    setPhotoVisibility(false);
                }
            });
        } else {
            setPhotoVisibility(false);
        }
    }

    /**
     * Joins the current profile's server, "/cars/<id>/pic?token=" and the token value. For car id
     * 42 the path is "/cars/42/pic?token=" followed by the token.
     */
    private String getImageUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append(ProfilePrefs.getCurrentProfile().getServer()).append("/")
                .append("cars").append("/").append(mCar.getId().toString()).append("/").append("pic")
                .append("?token=")
                .append(TokenManager.getToken().getValue());
        return builder.toString();
    }

    private void setPhotoVisibility(boolean flag) {
        if (flag) {
            imageContainer.setVisibility(View.VISIBLE);
        } else {
            imageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The intervals-report and events screens take the Glonass id, while the gauges and
     * reports-list screens take mCarId.
     */
    @Click(R.id.reportsButton)
    public void createReport() {
        mCallbacks.getNavigationHelper().setFragment(
                IntervalsReportsFragment.getInstance(mCar.getGlonassId()), false);
    }

    @Click(R.id.followButton)
    public void followCar() {
        // This fragment is removed before the activity is told which car to follow.
        mCallbacks.getNavigationHelper().removeFragment();
        mCallbacks.followCar(mCarId);
    }

    @Click(R.id.gauges)
    public void openGauges() {
        mCallbacks.getNavigationHelper().setFragment(
                CarGaugesFragment.getInstance(mCarId), false);
    }

    @Click(R.id.events)
    public void openEvents() {
        mCallbacks.getNavigationHelper().setFragment(
                CarEventsFragment.getInstance(mCar.getGlonassId()), false);
    }

    @Click(R.id.reports)
    public void openReports() {
        mCallbacks.getNavigationHelper().setFragment(
                CarReportsFragment.getInstance(mCarId), false);
    }

    @Click(R.id.note)
    public void openNote() {
        // Reads the note from mCarSingle, which is set only after getCarInfo succeeds.
        String note = mCarSingle.getCarInfo().getNotes();
        mCallbacks.getNavigationHelper().setFragment(CarNoteFragment.getInstance(note), false);
    }


}
