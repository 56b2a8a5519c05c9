// Stand-in for the AOSP datetimepicker library (com.android.datetimepicker) in this project, written from the project's callers.
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The dial of the original picker. TimePickerDialog here shows the platform dialog instead, so no
 * dial exists and onTimeSet receives null for it.
 */
public class RadialPickerLayout extends FrameLayout {

    public RadialPickerLayout(Context context) {
        super(context);
    }
}
