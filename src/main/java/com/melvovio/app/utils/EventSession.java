/*
 * Reads the current event id from preferences on every call and looks up the event row anew for
 * each name or time-zone request, so nothing is cached.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.App;

import database.Database;

/** The current event: its id is kept in SharedPreferences, its name and time zone come from the events table. */
public class EventSession {

    public static final String PREFERENCES = "event_session";
    public static final String KEY_EVENT_ID = "eventid";

    private static final EventSession INSTANCE = new EventSession();

    public static EventSession getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getEventId() {
        // Returns null when the key has not been stored.
        return preferences(App.getContext()).getString(KEY_EVENT_ID, null);
    }


    public String getEventName(Context context) {
        // An event with no name, or no matching row, falls back to the empty string.
        return Database.findFirst("events", "id", getEventId()).getOrDefault("name", "");
    }

    public String getTimeZone() {
        return Database.findFirst("events", "id", getEventId()).get("timezone");
    }
}
