/*
 * Holds one map layer as a Parcelable so that the layer list, with the user's ticks, can pass
 * between screens. The parcel carries id, name, the WMS Info, the attribute fields and the
 * selected flag, in that order. The nested Info and the Field list are written and read through
 * their own CREATORs, so a change to the parcel order of either of those classes breaks this one
 * too.
 */
package com.draralor.automap.models.layers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * GIS layer drawn from WMS tiles. selected is local: the user ticks the layers to show.
 */
public class Layer implements Parcelable {
    private Long id;
    private String name;
    private Info info;
    private List<Field> fields;
    private boolean selected;

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private Layer(Parcel in) {
        id = in.readLong();
        name = in.readString();
        // readParcelable returns null when null was written, so a layer without Info comes back
        // without it.
        info = in.readParcelable(Info.class.getClassLoader());
        // writeTypedList writes a null list as a marker that makes createTypedArrayList return
        // null, so a missing field list stays null rather than becoming empty.
        fields = in.createTypedArrayList(Field.CREATOR);
        selected = in.readByte() != 0;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Info getInfo() {
        return info;
    }

    public List<Field> getFields() {
        return fields;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeParcelable(info, i);
        parcel.writeTypedList(fields);
        // The tick travels with the layer; without this byte, a layer rebuilt from the parcel
        // would come back unticked.
        parcel.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Creator<Layer> CREATOR = new Creator<Layer>() {
        @Override
        public Layer createFromParcel(Parcel in) {
            return new Layer(in);
        }

        @Override
        public Layer[] newArray(int size) {
            return new Layer[size];
        }
    };

    /**
     * WMS name and style of the layer.
     */
    public static class Info implements Parcelable {
        private String typeName;
        private String style;

        private Info(Parcel in) {
            typeName = in.readString();
            style = in.readString();
        }

        public String getTypeName() {
            return typeName;
        }

        public String getStyle() {
            return style;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(typeName);
            parcel.writeString(style);
        }

        public static final Creator<Info> CREATOR = new Creator<Info>() {
            @Override
            public Info createFromParcel(Parcel in) {
                return new Info(in);
            }

            @Override
            public Info[] newArray(int size) {
                return new Info[size];
            }
        };
    }
}
