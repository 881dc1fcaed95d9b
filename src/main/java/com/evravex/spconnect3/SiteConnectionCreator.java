/*
 * Rebuilds SiteConnection objects from parcels through its Parcel constructor and makes typed
 * arrays of them; it is installed as SiteConnection.CREATOR.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

final class SiteConnectionCreator implements Parcelable.Creator<SiteConnection> {
    @Override
    public SiteConnection createFromParcel(Parcel in) {
        return new SiteConnection(in);
    }

    @Override
    public SiteConnection[] newArray(int size) {
        return new SiteConnection[size];
    }
}
