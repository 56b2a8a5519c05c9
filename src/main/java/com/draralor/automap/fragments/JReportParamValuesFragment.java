/*
 * Shows the selectable values of one report parameter and hands the chosen value back to the
 * target fragment. After the views are injected, main sets the title and the list click handler.
 * For a recognised parameter type it shows a progress dialog and starts one of two background
 * loads: car or group values from the local store, or library values fetched from the server with
 * the current token. Both loads end in setListItems on the UI thread, which fills the adapter and
 * dismisses the dialog. A failed fetch also passes through reportException, which shows a message
 * and removes the fragment; onDestroy cancels both loads by their background ids.
 */
package com.draralor.automap.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.JReportsParamValuesAdapter;
import com.draralor.automap.enums.JReportParamValueType;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.reports.JReportParameterValue;
import com.draralor.automap.models.reports.ReportParameter;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;

@EFragment(R.layout.fragment_jreport_param_values)
public class JReportParamValuesFragment extends BaseFragment {
    /**
     * Request code passed to the target fragment's onActivityResult, so it can tell this answer
     * apart from its other results.
     */
    protected static final int PARAM_VALUES_FRAGMENT_ANSWER = 15;
    private static final String LOG_TAG = "ReportParamValues";
    @FragmentArg("param")
    ReportParameter mParam;
    @FragmentArg("reportId")
    long mReportId;
    private FragmentsCallbacks mCallbacks;
    @ViewById
    ListView paramValuesList;

    /**
     * Builds the generated subclass and puts all three values in the argument bundle. "param" and
     * "reportId" reach the annotated fields, while "paramType" is read straight from
     * getArguments() in main and in the click handler.
     */
    public static JReportParamValuesFragment newInstance(ReportParameter param, String paramType, long reportId) {
        JReportParamValuesFragment fragment = new JReportParamValuesFragment_();
        Bundle args = new Bundle();
        args.putParcelable("param", param);
        args.putString("paramType", paramType);
        args.putLong("reportId", reportId);
        fragment.setArguments(args);
        return fragment;
    }

    @AfterViews
    void main() {
        mTitle = mParam.getName();
        showTitle();

        // The hosting activity must implement FragmentsCallbacks, or this cast throws
        // ClassCastException.
        mCallbacks = (FragmentsCallbacks) getActivity();

        paramValuesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from whichever adapter setListItems installed, so it is a Car, a
                // Group or a server value, seen through JReportParameterValue.
                JReportParameterValue resultValue = (JReportParameterValue) parent.getAdapter().getItem(position);

                Intent data = new Intent();
                data.putExtra("param", mParam);
                data.putExtra("paramType", getArguments().getString("paramType"));
                data.putExtra("resultId", resultValue.getId());
                data.putExtra("result", resultValue.getName());
                // The caller must have set a target fragment. The result goes to it directly
                // rather than through the activity, and this fragment is removed afterwards.
                getTargetFragment().onActivityResult(PARAM_VALUES_FRAGMENT_ANSWER, Activity.RESULT_OK, data);

                mCallbacks.getNavigationHelper().removeFragment();
            }
        });

        // When find gives null for the type string, no dialog is shown and the list stays empty.
        JReportParamValueType paramType = JReportParamValueType.find(getArguments().getString("paramType"));
        if (paramType != null) {
            showProgressDialog();
            // CARS and GROUPS are read from the local store, and LIB and EXTERN_LIB from the
            // server; both paths close the progress dialog in setListItems.
            switch (paramType) {
                case CARS:
                case GROUPS:
                    getNoPromptParameterValues(paramType);
                    break;
                case LIB:
                case EXTERN_LIB:
                    getLibs(paramType);
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Before super: the generated subclass clears the injected views in onDestroyView.
        paramValuesList.setOnItemClickListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancels the loads by the ids on their annotations; true lets a running load be
        // interrupted.
        BackgroundExecutor.cancelAll("noPromptParamValuesThread", true);
        BackgroundExecutor.cancelAll("libsParamValuesThread", true);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Registers the fragment with the leak watcher once it is detached, when it should be
        // collectable.
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }

    @Background(id = "noPromptParamValuesThread")
    protected void getNoPromptParameterValues(JReportParamValueType paramType) {
        // The store is looked up by the type's key, and its raw list is expected to hold Car or
        // Group objects to match paramType.
        Store store = StoreManager.getInstance().getStore(paramType.getType());
        List storeList = store.getAll();

        ArrayList<JReportParameterValue> valuesList = new ArrayList<>();
        // Each element is cast to its concrete model before it is added, so the element type must
        // agree with paramType.
        if (paramType == JReportParamValueType.CARS) {
            for (Object object : storeList) {
                valuesList.add((Car) object);
            }
        } else {
            for (Object object : storeList) {
                valuesList.add((Group) object);
            }
        }
        setListItems(valuesList);
    }

    @Background(id = "libsParamValuesThread")
    protected void getLibs(JReportParamValueType paramType) {
        Token token = TokenManager.getToken();
        // Stays null if the request throws, and setListItems then only dismisses the dialog.
        List<? extends JReportParameterValue> data = null;
        try {
            if (paramType == JReportParamValueType.EXTERN_LIB) {
                data = Api.getService().getJReportExternParameterValues(mReportId, mParam.getId(), token.getValue());
            } else {
                data = Api.getService().getJReportParameterValues(mReportId, mParam.getId(), token.getValue());
            }
        } catch (Exception ex) {
            reportException(ex);
        }
        // The raw cast lets the wildcard list pass as List<JReportParameterValue>. This line is
        // reached after a failure too, with null.
        setListItems((List) data);
    }

    @UiThread
    protected void setListItems(List<JReportParameterValue> listItems) {
        // A null or empty list leaves the current adapter in place, and the dialog is dismissed
        // either way.
        if (listItems != null && listItems.size() > 0) {
            JReportsParamValuesAdapter adapter = new JReportsParamValuesAdapter(getActivity(), listItems);
            paramValuesList.setAdapter(adapter);
        }
        dismissProgressDialog();
    }

    @UiThread
    protected void reportException(Exception e) {
        // Only the three known exception types get a message. Any other non-null exception is
        // still logged and still closes the fragment.
        if (e instanceof NoConnectionException) {
            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        } else if (e instanceof NoHttpResponseException) {
            Toast.makeText(getActivity(), getString(R.string.server_is_not_available), Toast.LENGTH_LONG).show();
        } else if (e instanceof ResourcesNotFoundedException) {
            Toast.makeText(getActivity(), getString(R.string.jreport_404_not_found), Toast.LENGTH_LONG).show();
        }

        // A non-null exception closes the screen, since no values will arrive.
        if (e != null) {
            e.printStackTrace();
            dismissProgressDialog();
            mCallbacks.getNavigationHelper().removeFragment();
        }
    }
}
