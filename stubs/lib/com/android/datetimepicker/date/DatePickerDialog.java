// Stand-in for the AOSP datetimepicker library (com.android.datetimepicker) in this project, written from the project's callers.
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

/**
 * Date picker fragment that shows the platform's DatePickerDialog. The month is 0-based, as in
 * Calendar.
 */
public class DatePickerDialog extends DialogFragment {

    private OnDateSetListener mListener;
    private int mYear;
    private int mMonth;
    private int mDay;

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mListener = listener;
        dialog.mYear = year;
        dialog.mMonth = monthOfYear;
        dialog.mDay = dayOfMonth;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                mListener.onDateSet(DatePickerDialog.this, year, month, dayOfMonth);
            }
        }, mYear, mMonth, mDay);
    }
}
