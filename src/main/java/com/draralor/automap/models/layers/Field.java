/*
 * Describes one attribute of a layer's objects and carries it between Android components as a
 * Parcelable. writeToParcel writes name, then nameRu, then the two flags as one byte each, and the
 * private constructor reads them back in that same order, so the two must change together. Code
 * outside the class reaches that constructor through CREATOR, which is also how Layer rebuilds its
 * field list.
 */
package com.draralor.automap.models.layers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Attribute of a layer's objects: title fields make the object's title, view fields are shown.
 */
public class Field implements Parcelable {
    private String name;
    private String nameRu;
    private boolean title;
    private boolean view;

    private Field(Parcel in) {
        name = in.readString();
        nameRu = in.readString();
        // Any non-zero byte counts as true; writeToParcel only ever writes 0 or 1.
        title = in.readByte() != 0;
        view = in.readByte() != 0;
    }

    public String getName() {
        return name;
    }

    public String getNameRu() {
        return nameRu;
    }

    public boolean isTitle() {
        return title;
    }

    public boolean isView() {
        return view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(nameRu);
        parcel.writeByte((byte) (title ? 1 : 0));
        parcel.writeByte((byte) (view ? 1 : 0));
    }

    public static final Creator<Field> CREATOR = new Creator<Field>() {
        @Override
        public Field createFromParcel(Parcel in) {
            return new Field(in);
        }

        @Override
        public Field[] newArray(int size) {
            return new Field[size];
        }
    };
}
