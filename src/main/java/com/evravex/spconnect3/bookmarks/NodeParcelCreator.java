/*
 * Parcel factory that always rebuilds a base BookmarkNode from its four parcelled fields and sizes
 * arrays for reading them back.
 */
package com.evravex.spconnect3.bookmarks;

import android.os.Parcel;
import android.os.Parcelable;

final class NodeParcelCreator implements Parcelable.Creator<BookmarkNode> {

	// create the node from a parcel
	
	@Override
	public BookmarkNode createFromParcel(Parcel source) {
		
		return new BookmarkNode(source);
	}

	@Override
	public BookmarkNode[] newArray(int size) {
		
		return new BookmarkNode[size];
		
	}

}
