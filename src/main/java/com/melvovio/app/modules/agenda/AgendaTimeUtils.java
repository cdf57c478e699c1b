/*
 * Gathers agenda helpers that need no instance state. They are an SQL text for listing sessions
 * with agenda columns, a formatter for "HH:mm" strings, and a record of viewed sessions and of the
 * sync setting in the agenda preferences. Only the instance keeps a context, the application
 * context; the static methods use App.getContext().
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.App;

import java.util.HashSet;
import java.util.Set;

/** The agenda's session query, its time strings, and the sessions the user has viewed. */
public class AgendaTimeUtils {

    private final Context context;

    /** The data source of the agenda requests. */
    public AgendaTimeUtils(Context context) {
        // The application context is kept, so an instance does not hold a screen in memory.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The agenda's sessions with their agenda columns (premium, ismyagenda "1"/"0", speakernames); it lists the
     * top-level sessions through the filter "(sessions.parentid = 0 OR sessions.parentid IS NULL)", which callers
     * replace to list others.
     */
    public static String getSessionQuery() {
        // premium is null for a session with no premium row, because of the left join.
        // speakernames is null when a session has no speakers, and trim drops the space when a
        // first name is missing. The text ends with its WHERE filter and has no ordering.
        return "SELECT sessions.*, premium.tableId AS premium, "
                + "CASE WHEN EXISTS (SELECT 1 FROM myagenda WHERE myagenda.sessionid = sessions.id) THEN '1' ELSE '0' END AS ismyagenda, "
                + "(SELECT group_concat(trim(ifnull(speakers.firstname, '') || ' ' || ifnull(speakers.name, '')), ', ') "
                + "FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid = speakers.id "
                + "WHERE speaker_session.sessionid = sessions.id) AS speakernames "
                + "FROM sessions LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' "
                + "WHERE (sessions.parentid = 0 OR sessions.parentid IS NULL)";
    }

    /** "HH:mm" from an hour (the part before an "h", as in "09h30") and its minutes. */
    public static String toTimeString(String hour, String minutes) {
        // Example: hour "09h30" and minutes "5" give h 9 and m 5, so "09:05". A part that is not a
        // number throws NumberFormatException, and ENGLISH keeps the digits ASCII.
        int h = Integer.parseInt(hour.split("h")[0].trim());
        int m = Integer.parseInt(minutes.trim());
        return String.format(java.util.Locale.ENGLISH, "%02d:%02d", h, m);
    }

    private static SharedPreferences preferences() {
        return App.getContext().getSharedPreferences(AgendaManager.PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Remembers that the user opened this session. */
    public static void markSessionViewed(String sessionId) {
        // The set returned by getStringSet must not be changed in place, so it is copied before
        // adding. Adding an id that is already there changes nothing.
        Set<String> viewed = new HashSet<>(preferences().getStringSet("viewed", new HashSet<>()));
        viewed.add(sessionId);
        preferences().edit().putStringSet("viewed", viewed).apply();
    }

    /** Whether the agenda is kept in step with the server. */
    public static boolean isSyncEnabled() {
        return preferences().getBoolean("syncenabled", false);
    }
}
