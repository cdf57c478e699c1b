/*
 * Wraps an operation id and a Parcelable request object so both can travel in a Bundle and be
 * rebuilt on the other side by CREATOR.
 */
package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

/** A request for a loader: the operation id and its request object. */
public class AsyncInputOperations<T extends Parcelable> implements Parcelable {

    private final int operationId;
    private final T data;

    public AsyncInputOperations(int operationId, T data) {
        this.operationId = operationId;
        this.data = data;
    }

    public int getOperationId() {
        return operationId;
    }

    public T getData() {
        return data;
    }

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here, an int and then the parcelable, must match the read order in
        // createFromParcel.
        out.writeInt(operationId);
        out.writeParcelable(data, flags);
    }

    @SuppressWarnings("rawtypes")
    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        @SuppressWarnings({"unchecked", "deprecation"})
        public AsyncInputOperations createFromParcel(Parcel in) {
            int id = in.readInt();
            // The data is read with this class's class loader, so its class must be loadable by
            // it; the raw type is used because CREATOR cannot know T.
            return new AsyncInputOperations(id, in.readParcelable(AsyncInputOperations.class.getClassLoader()));
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
