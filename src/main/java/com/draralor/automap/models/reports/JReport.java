/*
 * Report subtype that adds one integer type, written to and read from the parcel after the
 * parent's fields.
 */
package com.draralor.automap.models.reports;

import android.os.Parcel;
import android.os.Parcelable;

public class JReport extends Report {
    private static final String TAG = "JReport";

    private int type;

    /**
     * The read order must match writeToParcel: the parent's fields first, then the type int.
     */
    protected JReport(Parcel in) {
        super(in);
        setType(in.readInt());
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(type);
    }

    /**
     * Android uses this creator to rebuild a JReport from a parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<JReport> CREATOR = new Parcelable.Creator<JReport>() {
        @Override
        public JReport createFromParcel(Parcel in) {
            return new JReport(in);
        }

        @Override
        public JReport[] newArray(int size) {
            return new JReport[size];
        }
    };
}
