/*
 * Rebuilds a record from a Parcel and formats it as text; CREATOR lets Android recreate instances
 * from parcels.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import com.evravex.spconnect3.bookmarks.BookmarkNode;

public class ParcelableRecord extends ParcelableEntry {

    public static final Parcelable.Creator CREATOR = new ParcelableRecordCreator();

    public ParcelableRecord(Parcel parcel) {
        super(parcel);
    }

    @Override
    public String toString() {
        // Shows the title as seen through BookmarkNode, then the count, then the title field as
        // resolved in this class.
        return String.format("(%s, %d, %s)", new Object[] { ((BookmarkNode) this).title, Integer.valueOf(count), title });
    }
}
