/*
 * Maps votingpolls rows from a Cursor into plain objects, and its getters give callers a start and
 * end time that are never null or empty.
 */
package com.melvovio.app.modules.voting;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/** One poll (a votingpolls row). A poll without a start or end time has the zero time there. */
public class PollObject {

    private static final String NO_TIME = "0000-00-00 00:00:00";

    public String id;
    public String sessionid;
    public String title;
    public String starttime;
    public String endtime;

    /** Every row of the cursor as a poll; reads them all before it returns. */
    public List<PollObject> fromCursor(Cursor cursor) {
        List<PollObject> polls = new ArrayList<>();
        // moveToNext starts from the cursor's current position, so a fresh cursor yields every
        // row, while a cursor that has already moved yields only the rows after it. The cursor is
        // left open for the caller. getColumnIndexOrThrow throws IllegalArgumentException if a
        // column is absent.
        while (cursor.moveToNext()) {
            PollObject poll = new PollObject();
            poll.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            poll.sessionid = cursor.getString(cursor.getColumnIndexOrThrow("sessionid"));
            poll.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            poll.starttime = cursor.getString(cursor.getColumnIndexOrThrow("starttime"));
            poll.endtime = cursor.getString(cursor.getColumnIndexOrThrow("endtime"));
            polls.add(poll);
        }
        return polls;
    }

    public String getStartTime() {
        // Both null and the empty string give NO_TIME.
        return starttime == null || starttime.isEmpty() ? NO_TIME : starttime;
    }

    public String getEndTime() {
        return endtime == null || endtime.isEmpty() ? NO_TIME : endtime;
    }
}
