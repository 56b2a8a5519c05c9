/*
 * Report subtype with no fields of its own, so parcelling relies entirely on the parent, and
 * CREATOR rebuilds instances through the private Parcel constructor.
 */
package com.draralor.automap.models.reports;

import android.os.Parcel;
import android.os.Parcelable;

public class JReportExtern extends Report {
    private JReportExtern(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<JReportExtern> CREATOR = new Parcelable.Creator<JReportExtern>() {
        @Override
        public JReportExtern createFromParcel(Parcel in) {
            return new JReportExtern(in);
        }

        @Override
        public JReportExtern[] newArray(int size) {
            return new JReportExtern[size];
        }
    };
}
