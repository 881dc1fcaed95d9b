package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The value of one column of a list item as the server sent it, with the column's internal name,
 * display name and field type.
 */
public class FieldValue implements Serializable, Parcelable {

    /**
     * Any of the four may be null; Parcel.writeString and readString carry null through.
     */
    public String name, displayName, fieldType, value;

    public FieldValue(String name, String displayName, String fieldType, String value) {
        this.name = name;
        this.displayName = displayName;
        this.fieldType = fieldType;
        this.value = value;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Changing one order without the other swaps
     * field contents.
     */
    public FieldValue(Parcel in) {
        name = in.readString();
        displayName = in.readString();
        fieldType = in.readString();
        value = in.readString();
    }

    public static final Parcelable.Creator<FieldValue> CREATOR = new FieldValueCreator();

    @Override
    public String toString() {
        return name + " = " + value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(fieldType);
        dest.writeString(value);
    }
}
