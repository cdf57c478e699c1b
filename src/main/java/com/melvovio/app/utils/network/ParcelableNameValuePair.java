/*
 * An immutable name and value pair of strings that can be written to and rebuilt from a Parcel,
 * for example inside a request object.
 */
package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

/** One request parameter. */
public class ParcelableNameValuePair implements Parcelable {

    private final String name;
    private final String value;

    public ParcelableNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Name is written before value; the reader relies on this order.
        out.writeString(name);
        out.writeString(value);
    }

    public static final Creator<ParcelableNameValuePair> CREATOR = new Creator<ParcelableNameValuePair>() {
        @Override
        public ParcelableNameValuePair createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString gives the name and
            // the second the value, matching writeToParcel; nulls round-trip as null.
            return new ParcelableNameValuePair(in.readString(), in.readString());
        }

        @Override
        public ParcelableNameValuePair[] newArray(int size) {
            return new ParcelableNameValuePair[size];
        }
    };
}
