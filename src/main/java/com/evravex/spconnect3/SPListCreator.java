/*
 * Parcelable factory for ListInfo. It reads each list back through the Parcel constructor and
 * allocates empty arrays of the requested size.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

final class SPListCreator implements Parcelable.Creator<ListInfo> {
    @Override
    public ListInfo createFromParcel(Parcel parcel) {
        return new ListInfo(parcel);
    }

    @Override
    public ListInfo[] newArray(int size) {
        return new ListInfo[size];
    }
}
