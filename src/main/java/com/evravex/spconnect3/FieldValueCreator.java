/*
 * Rebuilds FieldValue objects from a Parcel through FieldValue's Parcel constructor, and makes
 * typed arrays of them when unparceling.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

final class FieldValueCreator implements Parcelable.Creator<FieldValue> {
    public FieldValueCreator() {
    }

    @Override
    public FieldValue createFromParcel(Parcel source) {
        return  new FieldValue(source);
    }

    @Override
    public FieldValue[] newArray(int size) {
        return new FieldValue[size];
    }
}
