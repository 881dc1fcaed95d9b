package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import com.evravex.spconnect3.bookmarks.BookmarkNode;

/**
 * Raw Creator type, so callers get bookmark nodes without generic checks.
 */
final class FieldInfoCreator implements Parcelable.Creator {
    public FieldInfoCreator() {
    }

    @Override
    public BookmarkNode createFromParcel(Parcel source) {
        return new BookmarkNode(source);
    }

    @Override
    public BookmarkNode[] newArray(int size) {
        return new BookmarkNode[size];
    }
}
