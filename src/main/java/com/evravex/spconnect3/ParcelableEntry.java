/*
 * Extends a bookmark node with a count and a title that travel in a Parcel after the BookmarkNode
 * data.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import com.evravex.spconnect3.bookmarks.BookmarkNode;

public class ParcelableEntry extends BookmarkNode {
    public int count;
    public String title;

    public ParcelableEntry(Parcel in) {
        // The superclass reads first, mirroring writeToParcel, which writes the inherited fields
        // before count and title. Swapping the order on either side misaligns every value.
        super(in);
        count = in.readInt();
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(count);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ParcelableEntry>() {
        @Override
        public ParcelableEntry createFromParcel(Parcel in) {
            return new ParcelableEntry(in);
        }

        @Override
        public ParcelableEntry[] newArray(int size) {
            return new ParcelableEntry[size];
        }
    };
}
