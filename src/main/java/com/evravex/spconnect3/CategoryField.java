/*
 * Carries one list column between screens in a Parcel: the constructor takes parsed schema values,
 * writeToParcel flattens them and the Parcel constructor rebuilds them. Both must handle the same
 * fields in the same order (five strings, two flag bytes, then the choice list), so a new field
 * has to be added to both at the same position.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One column of a list's schema (a Field element of GetList): its ids, names, type, flags and,
 * for choice columns, the choices.
 */
public class CategoryField implements Parcelable {

    public String id, name, internalName, displayName, fieldType;
    public boolean readOnly, hidden;
    public ArrayList<String> choices;

    public CategoryField(String id, String name, String internalName, String displayName, String fieldType,
                         boolean readOnly, boolean hidden, ArrayList<String> choices) {
        this.id = id;
        this.name = name;
        this.internalName = internalName;
        this.displayName = displayName;
        this.fieldType = fieldType;
        this.readOnly = readOnly;
        this.hidden = hidden;
        this.choices = choices;
    }

    public CategoryField(Parcel in) {
        id = in.readString();
        name = in.readString();
        internalName = in.readString();
        displayName = in.readString();
        fieldType = in.readString();
        // Each flag travels as one byte, 1 for true and 0 for false; any other byte reads back as
        // false.
        readOnly = in.readByte() == 1;
        hidden = in.readByte() == 1;
        // A new list is filled here, so an unparcelled field always has a non-null choices list.
        choices = new ArrayList<String>();
        in.readStringList(choices);
    }

    public static final Parcelable.Creator<CategoryField> CREATOR = new Parcelable.Creator<CategoryField>() {
        @Override
        public CategoryField createFromParcel(Parcel source) {
            return new CategoryField(source);
        }

        @Override
        public CategoryField[] newArray(int size) {
            return new CategoryField[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(internalName);
        dest.writeString(displayName);
        dest.writeString(fieldType);
        dest.writeByte((byte) (readOnly ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeStringList(choices);
    }
}
