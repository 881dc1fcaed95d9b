/*
 * Parcelable creator for ViewInfo: rebuilds an instance through its Parcel constructor and
 * allocates arrays of the requested size.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

final class ViewInfoCreator implements Parcelable.Creator<ViewInfo> 
{
	
	@Override
	public ViewInfo createFromParcel(Parcel in) 
	{
	    return new ViewInfo(in);
	}

	@Override
	public ViewInfo[] newArray(int size)
	{
	    return new ViewInfo[size];
	}
	
}
