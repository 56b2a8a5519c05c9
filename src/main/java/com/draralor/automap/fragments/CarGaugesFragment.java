/*
 * Fetches a car's gauges on the "carGaugesThread" background thread and hands the result to the UI
 * thread. There the list is shown through GaugesArrayAdapter and the progress dialog is closed.
 * The title is set before the fetch starts, and onDestroy cancels the fetch by its id.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.GaugesArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.Token;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.stores.StoreManager;

import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;

/**
 * Lists a car's gauges. getInstance puts carId in the arguments, so a fragment the system
 * recreates still has it.
 */
@EFragment(R.layout.fragment_car_gauges)
public class CarGaugesFragment extends BaseFragment {

    /**
     * Read from the "carId" argument and sent with the gauges request.
     */
    @FragmentArg("carId")
    Long carId;

    @ViewById
    TextView existGauges;

    @ViewById
    ListView gaugesList;

    public static CarGaugesFragment getInstance (Long carId) {
        CarGaugesFragment gaugesFragment = new CarGaugesFragment_();
        Bundle args = new Bundle();
        args.putLong("carId", carId);
        gaugesFragment.setArguments(args);
        return gaugesFragment;
    }

    @AfterViews
    public void main() {
        mTitle = getString(R.string.title_car_gauges);
        showTitle();
        getGauges();
    }

    @Override
    public void onDestroy() {
        // Passing true also interrupts a request already in flight. This runs before
        // super.onDestroy.
        BackgroundExecutor.cancelAll("carGaugesThread", true);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Requests the gauges in the device language. Any of the four request failures is logged and
     * leaves gauges null, which createGaugesList still receives, so the progress dialog still
     * closes.
     */
    @Background(id = "carGaugesThread")
    protected void getGauges() {
        Token token = TokenManager.getToken();
        List<Gauge> gauges = null;
        try {
            gauges = Api.getService().getCarGauges(carId, token.getValue(),
                    Locale.getDefault().getLanguage());
            StoreManager.getInstance().getStore(Stores.GAUGE_CATEGORIES);
        } catch (NoConnectionException | NoHttpResponseException | AccessDeniedException | ResourcesNotFoundedException e) {
            e.printStackTrace();
        }
        createGaugesList(gauges);
    }

    @UiThread
    protected void createGaugesList(List<Gauge> gauges) {
        // If gauges is null, the list and placeholder are left as they are. An empty list keeps
        // the "no gauges" text visible while still setting the adapter. The progress goes either way.
        if (gauges != null) {
            if (!gauges.isEmpty()) {
                existGauges.setVisibility(View.GONE);
            }
            GaugesArrayAdapter gaugesArrayAdapter = new GaugesArrayAdapter(getActivity(), gauges);
            gaugesList.setAdapter(gaugesArrayAdapter);
        }
        dismissProgressDialog();
    }

}
