/*
 * Rebuilds Term objects from a Parcel through Term(Parcel) and allocates Term arrays, serving as
 * Term.CREATOR.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

final class TermCreator implements Parcelable.Creator<Term> {
  @Override
  public Term createFromParcel(Parcel in) {
    return new Term(in);
  }

  @Override
  public Term[] newArray(int size) {
    return new Term[size];
  }
}
