package com.draralor.automap.models.reports;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parameter of a report. type is one of "text", "int", "num", "date"; prompt parameters are asked
 * from the user, lib ones are chosen from a list of values; order sorts them on the form.
 */
public abstract class ReportParameter implements Parcelable {
    private Long id;
    private String name;
    private String type;
    private boolean prompt;
    private boolean lib;
    private String description;
    private int order;

    /**
     * Reads fields in the order writeToParcel writes them; subclasses read theirs afterwards.
     */
    protected ReportParameter(Parcel in) {
        id = in.readLong();
        name = in.readString();
        type = in.readString();
        prompt = in.readByte() != 0;
        lib = in.readByte() != 0;
        description = in.readString();
        order = in.readInt();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean getPrompt() {
        return prompt;
    }

    public boolean getLib() {
        return lib;
    }

    public String getDescription() {
        return description;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(type);
        parcel.writeByte((byte) (prompt ? 1 : 0));
        parcel.writeByte((byte) (lib ? 1 : 0));
        parcel.writeString(description);
        parcel.writeInt(order);
    }
}
