package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ParcelableItem objects through its Parcel constructor.
 */
final class ParcelCreator implements Parcelable.Creator<ParcelableItem>
{@Override public ParcelableItem createFromParcel(Parcel source) { return new ParcelableItem(source); } @Override public ParcelableItem[] newArray(int size) { return new ParcelableItem[size]; }}
