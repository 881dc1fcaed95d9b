package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Creator type, so callers get FieldInfo objects without generic checks.
 */
final class FieldInfoCreator implements Parcelable.Creator {
    public FieldInfoCreator() {
    }

    @Override
    public FieldInfo createFromParcel(Parcel source) {
        return new FieldInfo(source);
    }

    @Override
    public FieldInfo[] newArray(int size) {
        return new FieldInfo[size];
    }
}
