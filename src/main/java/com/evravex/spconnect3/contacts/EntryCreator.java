/*
 * Creates SyncedContact instances from a Parcel using their Parcel constructor, and allocates
 * typed arrays of them for Parcelable unmarshalling.
 */
package com.evravex.spconnect3.contacts;

import android.os.Parcel;
import android.os.Parcelable;

final class EntryCreator implements Parcelable.Creator<SyncedContactsStore.SyncedContact> {
    @Override
    public SyncedContactsStore.SyncedContact createFromParcel(Parcel in) {
        return new SyncedContactsStore.SyncedContact(in);
    }

    @Override
    public SyncedContactsStore.SyncedContact[] newArray(int size) {
        return new SyncedContactsStore.SyncedContact[size];
    }
}
