/*
 * Android's Parcelable factory for ParcelableRecord. Each record is read back through the Parcel
 * constructor, and arrays are allocated empty at the requested size.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableRecordCreator implements Parcelable.Creator {
    @Override
    public ParcelableRecord createFromParcel(Parcel parcel) {
        return new ParcelableRecord(parcel);
    }

    @Override
    public ParcelableRecord[] newArray(int size) {
        return new ParcelableRecord[size];
    }
}
