/*
 * Spinner whose programmatic setSelection never changes its own selection. Instead it hands the
 * position straight to a separate listener, so the callback fires even when the same position is
 * chosen again.
 */
package com.draralor.automap.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class ProfileSpinner extends Spinner {
    private AdapterView.OnItemSelectedListener mListener;

    public ProfileSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        if (mListener != null) {
            // Parent and view are passed as null and id as 0, so the listener may rely only on
            // position.
            mListener.onItemSelected(null, null, position, 0);
        }
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        mListener = listener;
    }
}
