/*
 * Parcelable creator that rebuilds SearchResultItem objects through their Parcel constructor and
 * makes typed arrays of a given length.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

final class SiteParcelCreator implements Parcelable.Creator<SearchResultItem> {
    public SearchResultItem createFromParcel(Parcel parcel)
    {
        return new SearchResultItem(parcel);
    }

    public SearchResultItem[] newArray(int i)
    {
        return new SearchResultItem[i];
    }
}
