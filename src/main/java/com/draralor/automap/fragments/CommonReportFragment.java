/*
 * Shows the parameters of a general report and fills each non-prompted parameter from a fixed
 * mapping of parameter names to car or group value lists.
 */
package com.draralor.automap.fragments;

import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.enums.JReportNoPromptType;
import com.draralor.automap.enums.JReportParamValueType;
import com.draralor.automap.models.reports.ReportParameter;

import java.util.HashMap;

public class CommonReportFragment extends JReportFragment {
    private static final String LOG_TAG = "CommonReportFragment";

    /**
     * Maps the names of non-prompted parameters to the value list used for them: the car id goes
     * to CARS, and one or several group ids go to GROUPS.
     */
    private final HashMap<String, JReportParamValueType> noPromptReports;

    public CommonReportFragment() {
        noPromptReports = new HashMap<>();
        noPromptReports.put(JReportNoPromptType.IN_CAR_ID.getType(), JReportParamValueType.CARS);
        noPromptReports.put(JReportNoPromptType.IN_GROUP_ID.getType(), JReportParamValueType.GROUPS);
        noPromptReports.put(JReportNoPromptType.IN_GROUPS_IDS.getType(), JReportParamValueType.GROUPS);
    }

    @Override
    protected void viewNonPromptedParams() {
        for (int i = 0, size = mParameters.size(); i < size; i++) {
            ReportParameter param = mParameters.get(i);
            if (!param.getPrompt()) {
                JReportParamValueType valueType = noPromptReports.get(param.getName());
                // A non-prompted parameter with an unknown name makes the report unusable. It is
                // logged to Crashlytics, the user is told, the fragment is removed and the loop
                // stops.
                if (valueType == null) {
                    Crashlytics.logException(new Throwable("Report with prompt: false where parameter name = " + param.getName() + ". Report id = " + reportId));
                    Toast.makeText(getActivity(), getString(R.string.incorrect_jreport), Toast.LENGTH_LONG).show();
                    ((FragmentsCallbacks)getActivity()).getNavigationHelper().removeFragment();
                    return;
                }
                viewFieldWithValuesList(valueType, param);
            }
        }
    }

    @Override
    protected boolean viewIsEmpty() {
        // A null parameter list and an empty one both count as empty.
        return mParameters == null || mParameters.size() == 0;
    }
}
