/*
 * Wraps one Layer so that a group's entry can be parcelled. The layer is written as a nested
 * Parcelable, which also records its class name, and is read back with Layer's class loader so
 * that its CREATOR can be found. A null layer round-trips as null.
 */
package com.draralor.automap.models.layers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Entry of a layer group: {"layer":{...}}.
 */
public class GroupLayer implements Parcelable {
    private Layer layer;

    private GroupLayer(Parcel in) {
        layer = in.readParcelable(Layer.class.getClassLoader());
    }

    public Layer getLayer() {
        return layer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(layer, i);
    }

    public static final Creator<GroupLayer> CREATOR = new Creator<GroupLayer>() {
        @Override
        public GroupLayer createFromParcel(Parcel in) {
            return new GroupLayer(in);
        }

        @Override
        public GroupLayer[] newArray(int size) {
            return new GroupLayer[size];
        }
    };
}
