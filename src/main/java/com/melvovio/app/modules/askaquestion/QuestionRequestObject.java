package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

/** A question request: its parameters and whether it is sent as a POST, or a query on the local database. */
public class QuestionRequestObject implements Parcelable {

    private final List<ParcelableNameValuePair> params;
    private final boolean post;
    private final String sql;

    public QuestionRequestObject(List<ParcelableNameValuePair> params, boolean post) {
        this(params, post, null);
    }

    public QuestionRequestObject(String sql) {
        this(new ArrayList<ParcelableNameValuePair>(), false, sql);
    }

    private QuestionRequestObject(List<ParcelableNameValuePair> params, boolean post, String sql) {
        this.params = params;
        this.post = post;
        this.sql = sql;
    }

    public List<ParcelableNameValuePair> getParams() {
        return params;
    }

    public boolean isPost() {
        return post;
    }

    public String getSql() {
        return sql;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(params);
        out.writeInt(post ? 1 : 0);
        out.writeString(sql);
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel in) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            in.readTypedList(params, ParcelableNameValuePair.CREATOR);
            boolean post = in.readInt() == 1;
            return new QuestionRequestObject(params, post, in.readString());
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
