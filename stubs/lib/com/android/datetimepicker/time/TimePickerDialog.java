// Stand-in for the AOSP datetimepicker library (com.android.datetimepicker) in this project, written from the project's callers.
package com.android.datetimepicker.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TimePicker;

/**
 * Time picker fragment that shows the platform's TimePickerDialog.
 */
public class TimePickerDialog extends DialogFragment {

    private OnTimeSetListener mListener;
    private int mHourOfDay;
    private int mMinute;
    private boolean mIs24HourMode;

    public interface OnTimeSetListener {
        /**
         * @param view always null: the platform dialog has no radial dial
         */
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.mListener = listener;
        dialog.mHourOfDay = hourOfDay;
        dialog.mMinute = minute;
        dialog.mIs24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.TimePickerDialog(getActivity(), new android.app.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mListener.onTimeSet(null, hourOfDay, minute);
            }
        }, mHourOfDay, mMinute, mIs24HourMode);
    }
}
