/*
 * Carries the parameters of an agenda request, whether it is a POST, and an optional linked
 * session id that is set after construction, through a Parcel. writeToParcel and CREATOR must keep
 * the same field order: the parameter list, then the post flag as an int, then the linked id.
 */
package com.melvovio.app.modules.agenda;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

/** An agenda request: its parameters, whether it is sent as a POST, and the session it replaces, if any. */
public class AgendaRequestObject implements Parcelable {

    private final List<ParcelableNameValuePair> params;
    private final boolean post;
    private String linkedSessionId;

    public AgendaRequestObject(List<ParcelableNameValuePair> params, boolean post) {
        this.params = params;
        this.post = post;
    }

    public void setLinkedSessionId(String linkedSessionId) {
        this.linkedSessionId = linkedSessionId;
    }

    public List<ParcelableNameValuePair> getParams() {
        return params;
    }

    public boolean isPost() {
        return post;
    }

    public String getLinkedSessionId() {
        return linkedSessionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(params);
        // The flag travels as 1 or 0, and any other int reads back as false.
        out.writeInt(post ? 1 : 0);
        out.writeString(linkedSessionId);
    }

    public static final Creator<AgendaRequestObject> CREATOR = new Creator<AgendaRequestObject>() {
        @Override
        public AgendaRequestObject createFromParcel(Parcel in) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            in.readTypedList(params, ParcelableNameValuePair.CREATOR);
            // The constructor arguments are evaluated after readTypedList, so the int is read
            // second, as it was written. The linked id is read last and may come back null.
            AgendaRequestObject request = new AgendaRequestObject(params, in.readInt() == 1);
            request.setLinkedSessionId(in.readString());
            return request;
        }

        @Override
        public AgendaRequestObject[] newArray(int size) {
            return new AgendaRequestObject[size];
        }
    };
}
