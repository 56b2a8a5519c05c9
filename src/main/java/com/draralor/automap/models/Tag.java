/*
 * Lets a tag travel between screens as a Parcelable; its five fields are written and read back in
 * one fixed order.
 */
package com.draralor.automap.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Car tag. The selection and the counts of tagged cars are local: Tags store and TagsFragment
 * fill them.
 */
public class Tag extends Model implements Parcelable {
    private String name;

    public boolean isSelected;
    public int taggedActiveCars;
    public int taggedUnactiveCars;

    public Tag() {
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private Tag(Parcel in) {
        setId(in.readLong());
        name = in.readString();
        isSelected = in.readByte() != 0;
        taggedActiveCars = in.readInt();
        taggedUnactiveCars = in.readInt();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // getId() is unboxed here, so a Tag must have an id before it is parceled.
        parcel.writeLong(getId());
        parcel.writeString(name);
        // One byte, 1 or 0; the reading constructor treats any nonzero byte as true.
        parcel.writeByte((byte) (isSelected ? 1 : 0));
        parcel.writeInt(taggedActiveCars);
        parcel.writeInt(taggedUnactiveCars);
    }

    /**
     * Android looks up this static CREATOR to rebuild tags and tag arrays from a parcel.
     */
    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
