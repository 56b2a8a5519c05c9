package com.draralor.automap.models.reports;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the report descriptions; subclasses add their fields after id and name in the parcel.
 */
public abstract class Report implements Parcelable {
    private Long id;
    private String name;

    protected Report(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
    }
}
