/*
 * ReportParameter subtype that adds a source query string, parcelled after the parent's fields,
 * and CREATOR rebuilds instances through the private constructor.
 */
package com.draralor.automap.models.reports;

import android.os.Parcel;
import android.os.Parcelable;

public class JReportExternParam extends ReportParameter {
    private String sourceQuery;

    private JReportExternParam(Parcel in) {
        super(in);

        // The query is read last because writeToParcel writes it after the parent's data, and a
        // different order would misread every field.
        setSourceQuery(in.readString());
    }

    public String getSourceQuery() {
        return sourceQuery;
    }

    public void setSourceQuery(String sourceQuery) {
        this.sourceQuery = sourceQuery;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        // Parcel.writeString accepts null, so a missing query round-trips as null.
        parcel.writeString(this.sourceQuery);
    }

    public static final Parcelable.Creator<JReportExternParam> CREATOR = new Parcelable.Creator<JReportExternParam>() {
        @Override
        public JReportExternParam createFromParcel(Parcel in) {
            return new JReportExternParam(in);
        }

        @Override
        public JReportExternParam[] newArray(int size) {
            return new JReportExternParam[size];
        }
    };
}
