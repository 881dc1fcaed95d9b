package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import com.evravex.spconnect3.bookmarks.BookmarkNode;

/**
 * Rebuilds bookmark nodes through their Parcel constructor.
 */
final class ParcelCreator implements Parcelable.Creator<BookmarkNode>
{@Override public BookmarkNode createFromParcel(Parcel source) { return new BookmarkNode(source); } @Override public BookmarkNode[] newArray(int size) { return new BookmarkNode[size]; }}
