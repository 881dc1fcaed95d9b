/*
 * Parcel factory for SubWeb: it rebuilds one object through the Parcel constructor and allocates
 * arrays of the requested size.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

final class SubWebCreator implements Parcelable.Creator<SubWeb> {

    @Override
    public SubWeb createFromParcel(Parcel in) {
        return new SubWeb(in);
    }

    @Override
    public SubWeb[] newArray(int size) {
        return new SubWeb[size];
    }

}
