/*
 * Recreates ListItem objects through ListItem's Parcel constructor and allocates typed ListItem
 * arrays when unparceling.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

final class ListItemCreator implements Parcelable.Creator<ListItem> {

    @Override
    public ListItem createFromParcel(Parcel in) {
        return new ListItem(in);
    }

    @Override
    public ListItem[] newArray(int size) {
        return new ListItem[size];
    }
}
