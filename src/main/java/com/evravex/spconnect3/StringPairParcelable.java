/*
 * Key and value string pair that can be passed through a Parcel, for example inside a Bundle or
 * Intent.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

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

    /**
     * Writes key then value; createFromParcel reads them in the same order, otherwise the two
     * would swap. Null strings come back as null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(value);

    }

    public static final Parcelable.Creator<StringPairParcelable> CREATOR
            = new Parcelable.Creator<StringPairParcelable>() {
        public StringPairParcelable createFromParcel(Parcel in) {
            String k = in.readString();
            String v = in.readString();
            return new StringPairParcelable(k, v);
        }

        public StringPairParcelable[] newArray(int size) {
            return new StringPairParcelable[size];
        }
    };

    /**
     * The single-argument form sets only the value and leaves the key null.
     */
    public StringPairParcelable(String v) {
        this(null, v);
    }
}
