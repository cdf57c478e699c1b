package com.melvovio.app.modules.voting;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/** One poll of a session (a votingpolls row). */
public class PollObject {

    public String id;
    public String sessionid;
    public String title;

    /** Every row of the cursor as a poll; reads them all before it returns. */
    public List<PollObject> fromCursor(Cursor cursor) {
        List<PollObject> polls = new ArrayList<>();
        while (cursor.moveToNext()) {
            PollObject poll = new PollObject();
            poll.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            poll.sessionid = cursor.getString(cursor.getColumnIndexOrThrow("sessionid"));
            poll.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            polls.add(poll);
        }
        return polls;
    }
}
