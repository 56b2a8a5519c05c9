/*
 * Builds an input form for the parameters of a server-side report, then turns the entered values
 * into a JSON request and opens a loading screen with it. Parameters come from a background API
 * call, or from saved state after recreation. They are sorted by order and rendered as a from/till
 * date-time pair, picker fields, plain inputs, or whatever subclasses add for non-prompted
 * parameters. Every entered value is kept as a string in mValues, keyed by parameter id.
 * createReport reads mValues through JReportCreator, which types and checks each value and the
 * period before navigating on.
 */
package com.draralor.automap.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.crashlytics.android.Crashlytics;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.Metrics;
import com.draralor.automap.R;
import com.draralor.automap.enums.JReportParamValueType;
import com.draralor.automap.enums.JReportParameterType;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.reports.ReportParameter;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply viewNonPromptedParams, called during form building, and viewIsEmpty, checked
 * just before navigating to the loading screen.
 */
public abstract class JReportFragment extends BaseFragment {
    public static final int LIB_SET = 2;
    public static final int NON_PROMPT_SET = 3;
    private static final String LOG_TAG = JReportFragment.class.getSimpleName();
    /**
     * Stays null until parameters are fetched or restored; onActivityCreated starts a fetch only
     * while it is null.
     */
    protected ArrayList<? extends ReportParameter> mParameters;
    /**
     * Values per parameter id: text as typed, picker results as id or text, and dates as epoch
     * milliseconds in decimal. Saved and restored as a whole through the instance-state bundle.
     */
    protected HashMap<Long, String> mValues = new HashMap<>();
    protected Long reportId;
    private LinearLayout reportFieldsLayout;
    private Button createReportBtn;
    /**
     * Selects the extern API call and the EXTERN_LIB picker type, and is sent as the "extern" flag
     * of the request.
     */
    private boolean isExtern;
    private FragmentsCallbacks mCallbacks;
    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    private AsyncTask<Void, Exception, Void> mAsyncTask;
    private String reportName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mTitle = getString(R.string.reports);
        showTitle();

        View rootView = inflater.inflate(R.layout.fragment_jreport, container, false);
        TextView reportNameText = (TextView) rootView.findViewById(R.id.reportNameText);
        reportFieldsLayout = (LinearLayout) rootView.findViewById(R.id.reportFieldsLayout);
        createReportBtn = (Button) rootView.findViewById(R.id.createReportBtn);

        // Bundle.getLong and getBoolean return 0 and false for missing keys, so callers must
        // supply "id", "isExtern" and "reportName".
        Bundle arg = getArguments();
        reportId = arg.getLong("id");
        isExtern = arg.getBoolean("isExtern");
        reportName = arg.getString("reportName");
        reportNameText.setText(reportName);


        createReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.Methods.sendMetric("OnClick Create report");
                createReport();
            }
        });

        // Enabled only once parameters are rendered, either by the fetch's onPostExecute or by the
        // restore path in onActivityCreated.
        createReportBtn.setEnabled(false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // The host activity must implement FragmentsCallbacks, or this cast throws
        // ClassCastException.
        mCallbacks = (FragmentsCallbacks) getActivity();
        // Saved state overrides the argument values, and restoring mValues lets the rebuilt fields
        // show what was entered before.
        if (state != null) {
            reportId = state.getLong("reportId");
            isExtern = state.getBoolean("isExtern");
            mParameters = state.getParcelableArrayList("mParameters");
            mValues = (HashMap<Long, String>) state.getSerializable("mValues");
        }
        if (mParameters == null) {
            getParameters();
        } else {
            setParameters();
            createReportBtn.setEnabled(true);
        }
    }

    /**
     * Receives the choice made in JReportParamValuesFragment, which viewFieldWithValuesList opened
     * with this fragment as target and this request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case JReportParamValuesFragment.PARAM_VALUES_FRAGMENT_ANSWER:
                ReportParameter param = data.getParcelableExtra("param");
                JReportParamValueType paramType = JReportParamValueType.find(data.getStringExtra("paramType"));
                Long resultId = data.getLongExtra("resultId", -1);
                String result = data.getStringExtra("result");
                // The picked id is stored unless the parameter is TEXT and the picker was neither
                // CARS nor GROUPS. A TEXT parameter from a LIB picker stores the shown text, while
                // an INT parameter stores resultId as a string, for example "42".
                boolean useId = (param.getType().equals(JReportParameterType.TEXT.getType())
                        && paramType != JReportParamValueType.CARS
                        && paramType != JReportParamValueType.GROUPS) ?
                        false : true;

                // The picker's EditText was tagged with the same Long id, and findViewWithTag
                // matches by equals.
                EditText editText = (EditText) reportFieldsLayout.findViewWithTag(param.getId());
                editText.setText(result);
                mValues.put(param.getId(), (useId) ? resultId.toString() : result);

                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putLong("reportId", reportId);
        bundle.putBoolean("isExtern", isExtern);
        bundle.putParcelableArrayList("mParameters", mParameters);
        bundle.putSerializable("mValues", mValues);
    }

    @Override
    public void onDestroy() {
        // cancel(false) lets doInBackground finish, but AsyncTask then calls onCancelled instead
        // of onPostExecute, so the form is not built on a destroyed view.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(false);
            mAsyncTask = null;
        }
        Utils.fixInputMethodManager(getActivity());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * mParameters is assigned on the worker thread and read afterwards on the UI thread in
     * onPostExecute.
     */
    private void getParameters() {
        mAsyncTask = new AsyncTask<Void, Exception, Void>() {

            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                final Token token = TokenManager.getToken();
                try {
                    mParameters = (isExtern) ? Api.getService().getJReportExternParams(reportId, token.getValue())
                            : Api.getService().getJReportParams(reportId, token.getValue());
                } catch (Exception e) {
                    // Failures are sent to the UI thread through the progress channel, because
                    // Toasts and navigation must run there.
                    publishProgress(e);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Exception... exceptions) {
                // Only these two exception types get a message. Every published exception closes
                // the progress dialog and removes this screen.
                final Exception e = exceptions[0];
                if (e instanceof NoConnectionException) {
                    Toast.makeText(getActivity(), getString(R.string.no_connection),
                            Toast.LENGTH_LONG).show();
                } else if (e instanceof NoHttpResponseException) {
                    Toast.makeText(getActivity(), getString(R.string.server_is_not_available),
                            Toast.LENGTH_LONG).show();
                }
                if (e != null) {
                    e.printStackTrace();
                    dismissProgressDialog();
                    mCallbacks.getNavigationHelper().removeFragment();
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                dismissProgressDialog();
                setParameters();
                createReportBtn.setEnabled(true);
            }
        };
        mAsyncTask.execute();
    }

    protected abstract void viewNonPromptedParams();

    private void setParameters() {
        // With no parameters there is nothing to ask, so the report request is built at once
        // without showing a form.
        if (mParameters == null || mParameters.size() == 0) {
            createReport();
            return;
        }

        // сортировка параметров по свойству order
        Collections.sort(mParameters, new Comparator<ReportParameter>() {
            @Override
            public int compare(ReportParameter lhs, ReportParameter rhs) {
                // Ascending by order. Collections.sort is stable, so equal orders keep the
                // server's sequence.
                return (lhs.getOrder() == rhs.getOrder()) ? 0 :
                        (lhs.getOrder() < rhs.getOrder()) ? -1 : 1;
            }
        });

        // поля периода: параметр "in_date_from" и следующий за ним
        for (int i = 0; i < mParameters.size(); i++) {
            // Only the first "in_date_from" is used, and the parameter sorted right after it
            // becomes the till field. For orders 1 "in_date_from" and 2 "in_date_till", that pair
            // shares one date layout.
            if (mParameters.get(i).getName().equals("in_date_from")) {
                viewDateFields(mParameters.get(i), mParameters.get(i + 1));
                break;
            }
        }

        // Runs before the prompted fields are added, so anything it adds to the layout precedes
        // them.
        viewNonPromptedParams();
        // A report with a parameter the subclass cannot fill has closed this screen by now.
        if (!isAdded()) return;

        viewPromptedParams();

        // убираем клавиатуру при нажатии буквально куда угодно
        setupUIForKeyboard((View)reportFieldsLayout.getParent());
    }

    private void viewPromptedParams() {
        for (int i = 0; i < mParameters.size(); i++) {
            ReportParameter param = mParameters.get(i);
            // DATE parameters are skipped because viewDateFields has already rendered them.
            // Non-prompted parameters are left to the subclass.
            if (param.getPrompt() && JReportParameterType.find(param.getType()) != JReportParameterType.DATE) {
                if (param.getLib()) {
                    viewFieldWithValuesList(isExtern ? JReportParamValueType.EXTERN_LIB
                            : JReportParamValueType.LIB, param);
                } else {
                    viewPlainEditTextField(param);
                }
            }
        }
    }

    /**
     * Builds one free-text field whose every edit is written straight into mValues, so
     * createReport always sees the latest text.
     */
    private void viewPlainEditTextField(final ReportParameter param) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout textLayout = (LinearLayout)
                inflater.inflate(R.layout.template_jreport_param , reportFieldsLayout, false);

        // The layout's view id is the parameter id narrowed to int.
        textLayout.setId(param.getId().intValue());

        TextView text = (TextView)textLayout.findViewById(R.id.report_param_name);
        text.setText(param.getDescription());

        final EditText input = (EditText) textLayout.findViewById(R.id.report_param_input);

        final Long paramId = param.getId();
        // Restores a previously entered value. The watcher is attached only afterwards, but it
        // would store the same string anyway.
        if (mValues.containsKey(paramId)) {
            input.setText(mValues.get(paramId));
        }

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mValues.put(paramId, editable.toString());
            }
        });

        JReportParameterType paramType = JReportParameterType.find(param.getType());
        // INT and NUM fields get a signed numeric keyboard, and NUM also allows a decimal point.
        // Adding the flag equals OR-ing it because the flags are separate bits. TEXT keeps the
        // layout's default input type.
        if (paramType != JReportParameterType.TEXT) {
            int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            if (paramType == JReportParameterType.NUM) {
                inputType = inputType + InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }
            input.setInputType(inputType);
        }
        reportFieldsLayout.addView(textLayout);
    }

    /**
     * Renders the from and till date-time pair in one layout. It must be added to
     * reportFieldsLayout before updateDateField, which looks the halves up by tag there.
     */
    private void viewDateFields(ReportParameter fromParam, ReportParameter tillParam) {

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout dateLayout = (LinearLayout)
                inflater.inflate(R.layout.template_jreport_date_param, reportFieldsLayout, false);

        View fromLayout = dateLayout.findViewById(R.id.report_param_datetime_from);
        final Long fromParamId = fromParam.getId();
        setDateTimeLayout(fromParamId, (LinearLayout) fromLayout);

        View tillLayout = dateLayout.findViewById(R.id.report_param_datetime_till);
        final Long tillParamId = tillParam.getId();
        setDateTimeLayout(tillParamId, (LinearLayout) tillLayout);

        reportFieldsLayout.addView(dateLayout);

        // Without a stored value, "from" defaults to one day before today and "till" to today. For
        // example, on the 10th, from shows the 9th.
        Calendar fromDay = Calendar.getInstance();
        if (mValues.containsKey(fromParamId)) {
            fromDay.setTimeInMillis(Long.parseLong(mValues.get(fromParamId)));
        } else {
            fromDay.add(Calendar.DATE, -1);
        }
        updateDateField(fromParamId, fromDay.get(Calendar.YEAR),
                fromDay.get(Calendar.MONTH), fromDay.get(Calendar.DATE));

        Calendar tillDay = Calendar.getInstance();
        if (mValues.containsKey(tillParamId)) {
            tillDay.setTimeInMillis(Long.parseLong(mValues.get(tillParamId)));
        }
        updateDateField(tillParamId, tillDay.get(Calendar.YEAR),
                tillDay.get(Calendar.MONTH), tillDay.get(Calendar.DATE));
    }

    /**
     * Tags the half with the parameter id and wires its date and time views to pickers that write
     * back into mValues.
     */
    private void setDateTimeLayout(final Long paramId, LinearLayout dateTimeLayout) {
        dateTimeLayout.setTag(paramId);
        View dateLayout = dateTimeLayout.findViewById(R.id.report_param_date);

        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                // The dialog's tag is the parameter id as a string, set when it is shown, and is
                // parsed back here to find the field.
                updateDateField(Long.parseLong(datePickerDialog.getTag()), year, month, day);
            }
        };
        View.OnClickListener openDateDialog = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the stored date if there is one, otherwise on today.
                Calendar day = Calendar.getInstance();
                if (mValues.containsKey(paramId)) {
                    day.setTimeInMillis(Long.parseLong(mValues.get(paramId)));
                }

                DatePickerDialog dpd = DatePickerDialog.newInstance(dateListener,
                        day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
                dpd.show(getFragmentManager(), paramId.toString());
            }
        };
        dateLayout.setOnClickListener(openDateDialog);

        TextView timeTextView = (TextView) dateTimeLayout.findViewById(R.id.report_param_time);

        // Each half gets its own listener bound to its parameter id and time view.
        final TimeListener timeListener = new TimeListener(paramId, timeTextView);
        timeTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar day = Calendar.getInstance();
                if (mValues.containsKey(paramId)) {
                    day.setTimeInMillis(Long.parseLong(mValues.get(paramId)));
                }

                TimePickerDialog.newInstance(timeListener, day.get(Calendar.HOUR_OF_DAY),
                        day.get(Calendar.MINUTE), true).show(getFragmentManager(), null);
            }
        });

    }

    /**
     * Adds a read-only field whose value is chosen on a separate picker screen and returned
     * through onActivityResult. Subclasses can call it for their own parameters.
     */
    protected void viewFieldWithValuesList(final JReportParamValueType paramType, final ReportParameter param) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout textLayout = (LinearLayout)
                inflater.inflate(R.layout.template_jreport_param , reportFieldsLayout, false);

        TextView text = (TextView)textLayout.findViewById(R.id.report_param_name);
        text.setText(param.getDescription());

        EditText input = (EditText) textLayout.findViewById(R.id.report_param_input);
        // Not focusable, so a tap fires the click listener and opens the picker instead of the
        // keyboard.
        input.setFocusable(false);
        // onActivityResult finds this field by this tag to show the picked text.
        input.setTag(param.getId());

        input.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                JReportParamValuesFragment fragment = JReportParamValuesFragment.newInstance(
                        param, paramType.getType(), reportId);

                // The target and request code route the picker's answer back to this fragment's
                // onActivityResult.
                fragment.setTargetFragment(JReportFragment.this, JReportParamValuesFragment.PARAM_VALUES_FRAGMENT_ANSWER);
                mCallbacks.getNavigationHelper().setFragment(fragment, false);
            }
        });

        reportFieldsLayout.addView(textLayout);
    }

    /**
     * Walks the whole view tree depth-first. Every non-EditText view gets a touch listener that
     * hides the soft keyboard.
     */
    private void setupUIForKeyboard(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideSoftKeyboard(getActivity());
                    // Returning false leaves the touch unconsumed, so clicks and scrolling still
                    // work.
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUIForKeyboard(innerView);
            }
        }
    }

    /**
     * Calendar.getInstance starts at the current moment, and set(year, month, day) changes only
     * the date. The stored value therefore carries the current hour, minute, second and
     * millisecond. Month is zero-based, as Calendar uses (0 is January).
     */
    private void updateDateField(long id, int year, int monthOfYear, int dayOfMonth) {
        Calendar date = Calendar.getInstance();
        date.set(year, monthOfYear, dayOfMonth);

        LinearLayout dateTimeLayout = (LinearLayout) reportFieldsLayout.findViewWithTag(id);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        dateFormat.setTimeZone(date.getTimeZone());
        TextView dateTextView = (TextView) dateTimeLayout.findViewById(R.id.report_param_date);
        dateTextView.setText(dateFormat.format(date.getTime()));

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        timeFormat.setTimeZone(date.getTimeZone());
        TextView timeTextView = (TextView) dateTimeLayout.findViewById(R.id.report_param_time);
        timeTextView.setText(timeFormat.format(date.getTime()));

        // Stored as epoch milliseconds in decimal. createJSON and TimeListener parse this exact
        // form.
        mValues.put(id, Long.toString(date.getTimeInMillis()));
    }

    /**
     * A null request means a check failed and a Toast was shown, so the user stays on the form. A
     * JSONException is only logged.
     */
    protected void createReport() {
        JSONObject requestObject = null;
        try {
            requestObject = new JReportCreator().createJSON();
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        if (requestObject != null) {

            // When the subclass reports an empty view, this screen is removed from navigation
            // before the loading screen is set.
            if (viewIsEmpty()) {
                mCallbacks.getNavigationHelper().removeFragment();
            }

            mCallbacks.getNavigationHelper().setFragment(
                    JReportResultLoadingFragment.newInstance(
                            requestObject.toString(), reportName), false);
        }
    }

    protected abstract boolean viewIsEmpty();

    /**
     * Replaces only hour and minute of the stored date-time for one parameter and shows the result
     * as HH:mm.
     */
    private class TimeListener implements TimePickerDialog.OnTimeSetListener {

        long mViewId;
        TextView mTimeLayout;

        TimeListener(long viewId, TextView timeLayout){
            mViewId = viewId;
            mTimeLayout = timeLayout;
        }

        @Override
        public void onTimeSet(RadialPickerLayout radialPickerLayout, int hour, int minute) {
            Calendar day = Calendar.getInstance();
            // Relies on updateDateField having stored a value for this id when the date fields
            // were built.
            day.setTimeInMillis(Long.parseLong(mValues.get(mViewId)));

            // Seconds and milliseconds stay as they were in the stored value.
            day.set(Calendar.HOUR_OF_DAY, hour);
            day.set(Calendar.MINUTE, minute);

            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            timeFormat.setTimeZone(day.getTimeZone());
            mTimeLayout.setText(timeFormat.format(day.getTime()));

            mValues.put(mViewId, Long.toString(day.getTimeInMillis()));
        }
    }

    /**
     * Turns mParameters and mValues into the request JSON and checks them, showing a Toast and
     * yielding null on the first problem.
     */
    private class JReportCreator {

        /**
         * Puts the typed "value" into jParam and returns true. Returns false after a Toast if the
         * value is missing or empty, the type is unsupported, or parsing fails. For INT, "12"
         * becomes 12, while "1.5" throws and gives the number-format message.
         */
        public boolean addValueFromField(JSONObject jParam, ReportParameter parameter, JReportParameterType paramType) {
            boolean valid = true;
            String sValue = mValues.get(parameter.getId());
            if (sValue == null || sValue.equals("")) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.fill_empty_field)
                                + parameter.getDescription().toUpperCase(),
                        Toast.LENGTH_LONG).show();

                valid = false;
            } else {
                try {
                    switch (paramType) {
                        case TEXT:
                            jParam.put("value", sValue);
                            break;
                        case INT:
                            jParam.put("value", Integer.parseInt(sValue));
                            break;
                        case NUM:
                            jParam.put("value", Double.parseDouble(sValue));
                            break;
                        // Types other than TEXT, INT and NUM reach this branch. DATE never does,
                        // because createJSON handles it before calling here.
                        default:
                            Toast.makeText(getActivity(),
                                    getString(R.string.invalid_parameter_type, parameter.getType())
                                            + parameter.getDescription().toUpperCase(),
                                    Toast.LENGTH_LONG).show();

                            valid = false;
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.incorrect_number_representation)
                                    + parameter.getDescription().toUpperCase(),
                            Toast.LENGTH_LONG).show();

                    valid = false;
                }
            }
            return valid;
        }

        /**
         * Sends the report id as a string and always asks for a PDF. The parameter array covers
         * every parameter, prompted or not.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject requestObject = new JSONObject();
            requestObject.put("extern", isExtern);
            requestObject.put("fileType", "pdf");
            requestObject.put("reportId", reportId.toString());

            JSONArray jParams = new JSONArray();
            // Both stay 0 when there are no DATE parameters, which passes the period check.
            long dateFromValue = 0;
            long dateTillValue = 0;
            for (ReportParameter parameter : mParameters) {
                long paramId = parameter.getId();
                JReportParameterType paramType = JReportParameterType.find(parameter.getType());
                JSONObject jParam = new JSONObject()
                        .put("name", parameter.getName())
                        .put("type", parameter.getType());

                if (paramType == JReportParameterType.DATE) {
                    // A DATE value must already be in mValues as a millisecond string, as
                    // updateDateField stores it.
                    long value = Long.parseLong(mValues.get(paramId));
                    jParam.put("value", value);

                    // Any DATE parameter not named "in_date_from" counts as the period end. If
                    // several exist, the last one in order wins.
                    if (parameter.getName().equals("in_date_from")) {
                        dateFromValue = value;
                    } else {
                        dateTillValue = value;
                    }
                } else {
                    // The first invalid field aborts the whole request.
                    if (!addValueFromField(jParam, parameter, paramType)) {
                        return null;
                    }
                }
                jParams.put(jParam);
            }

            // A start after the end is rejected, and an equal start and end is allowed. For
            // example, from 1000 and till 500 shows the period message and returns null.
            if (dateFromValue > dateTillValue) {
                Toast.makeText(getActivity(), getString(R.string.jreport_invalid_period),
                        Toast.LENGTH_LONG).show();
                return null;
            } else {
                requestObject.put("params", jParams);
            }
            return requestObject;
        }

    }
}
