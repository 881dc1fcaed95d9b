/*
 * Parcelable creator for SyncedCalendar: it hands the parcel to the Parcel constructor, which
 * reads fields in write order, and allocates typed arrays for bulk unparceling.
 */
package com.evravex.spconnect3.calendar;

import android.os.Parcel;
import android.os.Parcelable;

final class SyncedCalendarCreator implements Parcelable.Creator<SyncedCalendarStore.SyncedCalendar> {
	@Override
	public SyncedCalendarStore.SyncedCalendar createFromParcel(Parcel source) {
		return new SyncedCalendarStore.SyncedCalendar(source);
	}

	@Override
	public SyncedCalendarStore.SyncedCalendar[] newArray(int size) {
		return new SyncedCalendarStore.SyncedCalendar[size];
	}

};
