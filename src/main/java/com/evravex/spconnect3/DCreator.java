/*
 * Parcel creator for ListFieldInfo: createFromParcel hands the whole parcel to ListFieldInfo's
 * Parcel constructor, and newArray only allocates an array of nulls.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ListFieldInfo objects from parcels.
 */
final class DCreator implements Parcelable.Creator<ListFieldInfo> {
    public DCreator() {
    }

    @Override
    public ListFieldInfo createFromParcel(Parcel source) {
        // The constructor must read values back in the order they were written.
        return new ListFieldInfo(source);
    }

    @Override
    public ListFieldInfo[] newArray(int size) {
        return new ListFieldInfo[size];
    }
}
