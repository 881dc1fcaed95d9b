package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Key and value pair of strings, written to a Parcel in that order.
 */
public class StringPairParcelable implements Parcelable {
    public String key;
    public String value;

    public StringPairParcelable(String k, String v) {
        key = k;
        value = v;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(value);

    }

    /**
     * Value-only form; the key is null.
     */
    public StringPairParcelable(String v) {
        this(null, v);
    }
}
