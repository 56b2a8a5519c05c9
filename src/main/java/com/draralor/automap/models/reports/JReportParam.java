/*
 * ReportParameter subtype with no fields of its own, so parcelling is left to the parent, and
 * CREATOR rebuilds instances through the protected Parcel constructor.
 */
package com.draralor.automap.models.reports;

import android.os.Parcel;
import android.os.Parcelable;

public class JReportParam extends ReportParameter{
    protected JReportParam(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<JReportParam> CREATOR = new Parcelable.Creator<JReportParam>() {
        @Override
        public JReportParam createFromParcel(Parcel in) {
            return new JReportParam(in);
        }

        @Override
        public JReportParam[] newArray(int size) {
            return new JReportParam[size];
        }
    };
}
