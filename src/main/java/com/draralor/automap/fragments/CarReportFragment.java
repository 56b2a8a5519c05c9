/*
 * Runs a JReportFragment report for one car. The car id is filled into the report's car-id
 * parameter automatically, and a single such parameter starts the report at once. The id is kept
 * in a field rather than in the arguments, so it is saved in instance state and read back in
 * onActivityCreated.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.enums.JReportNoPromptType;
import com.draralor.automap.models.reports.ReportParameter;

/**
 * {@link JReportFragment} for certain auto.
 */
public class CarReportFragment extends JReportFragment {

    private static final String LOG_TAG = "CarReportFragment";

    /**
     * Set by newInstance, or restored from the "mCarId" state key after recreation.
     */
    private Long mCarId;
    private FragmentsCallbacks mCallbacks;

    /**
     * firstParamId, isExtern=false and reportName go into the arguments. car_id is set on the
     * field only, not in the arguments.
     */
    public static CarReportFragment newInstance(Long firstParamId, Long car_id,
                                                String reportName) {
        CarReportFragment fragment = new CarReportFragment();
        fragment.mCarId = car_id;
        Bundle args = new Bundle();
        args.putLong("id", firstParamId);
        args.putBoolean("isExtern", false);
        args.putString("reportName", reportName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCallbacks = (FragmentsCallbacks) getActivity();
        // A recreated fragment has a null mCarId, so the id is read back from the state that
        // onSaveInstanceState wrote.
        if (mCarId == null) {
            mCarId = savedInstanceState.getLong("mCarId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putLong("mCarId", mCarId);
    }

    /**
     * Handles each parameter the user isn't asked for. A parameter whose name maps to IN_CAR_ID
     * gets the car id as text, so car 17 puts "17" under that parameter's id, and when it is the
     * only parameter the report is created immediately. Any other non-prompt name is logged to
     * Crashlytics, a toast is shown, this fragment is removed and the loop stops.
     */
    @Override
    protected void viewNonPromptedParams() {
        for (int i = 0; i < mParameters.size(); i++) {
            ReportParameter param = mParameters.get(i);
            if (!param.getPrompt()) {
                JReportNoPromptType noPromptType = JReportNoPromptType.find(param.getName());
                if (noPromptType == JReportNoPromptType.IN_CAR_ID) {
                    mValues.put(param.getId(), Long.toString(mCarId));
                    if (mParameters.size() == 1) {
                        createReport();
                    }
                } else {
                    Crashlytics.logException(new Throwable("Car Report with prompt: false where parameter name = "
                            + param.getName() + ". Report id = " + reportId));
                    Toast.makeText(getActivity(), getString(R.string.incorrect_jreport), Toast.LENGTH_LONG).show();
                    mCallbacks.getNavigationHelper().removeFragment();
                    return;
                }
            }

        }
    }

    @Override
    protected boolean viewIsEmpty() {
        // A null list, or one with zero or one parameter, counts as an empty view.
        return mParameters == null || mParameters.size() <= 1;
    }
}
