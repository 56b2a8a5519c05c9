/*
 * Named group of layers that Gson builds from the layers answer and that is also parcelled whole:
 * id, then name, then the GroupLayer list, each entry of which nests its Layer. The id lives in
 * Model and is reached only through getId and setId.
 */
package com.draralor.automap.models.storeModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.draralor.automap.models.Model;
import com.draralor.automap.models.layers.GroupLayer;

import java.util.List;

/**
 * A named group of GIS layers.
 */
public class GroupLayers extends Model implements Parcelable {
    private String name;
    private List<GroupLayer> groupLayers;

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private GroupLayers(Parcel in) {
        // The id must stay the first value read, matching the first value writeToParcel writes.
        setId(in.readLong());
        name = in.readString();
        groupLayers = in.createTypedArrayList(GroupLayer.CREATOR);
    }

    public String getName() {
        return name;
    }

    public List<GroupLayer> getGroupLayers() {
        return groupLayers;
    }

    /**
     * The text the list's filter matches the search against (LayersGroupsArrayAdapter).
     */
    @Override
    public String toString() {
        // Returns null when the server sent no name.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(getId());
        parcel.writeString(name);
        parcel.writeTypedList(groupLayers);
    }

    public static final Creator<GroupLayers> CREATOR = new Creator<GroupLayers>() {
        @Override
        public GroupLayers createFromParcel(Parcel in) {
            return new GroupLayers(in);
        }

        @Override
        public GroupLayers[] newArray(int size) {
            return new GroupLayers[size];
        }
    };
}
