/*
 * Extends the agenda request with an optional SQL text. The list-and-flag constructor leaves sql
 * null, and the SQL constructor uses an empty list and no POST. Parceling appends sql after the
 * parent's fields, and reading rebuilds the parent first and then takes the sql.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;

import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

/** A question request: an agenda-style request (parameters, POST or not), or a query on the local database. */
public class QuestionRequestObject extends AgendaRequestObject {

    private final String sql;

    public QuestionRequestObject(List<ParcelableNameValuePair> params, boolean post) {
        this(params, post, null);
    }

    public QuestionRequestObject(String sql) {
        this(new ArrayList<ParcelableNameValuePair>(), false, sql);
    }

    private QuestionRequestObject(List<ParcelableNameValuePair> params, boolean post, String sql) {
        super(params, post);
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // This must stay after the parent's fields, since CREATOR reads sql only after the parent
        // has consumed its three values.
        out.writeString(sql);
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel in) {
            // The parent's creator reads params, the flag and the linked id in its own order,
            // which leaves sql as the next value in the parcel.
            AgendaRequestObject request = AgendaRequestObject.CREATOR.createFromParcel(in);
            return new QuestionRequestObject(request.getParams(), request.isPost(), in.readString());
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
