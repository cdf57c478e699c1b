/*
 * Reads the agenda flags from the SharedPreferences named by PREFERENCES on every call, with no
 * cached copy, so a value the sync writes is seen at the next call. When a flag is missing, local
 * falls back to true and every other flag to false. It also joins sessions with myagenda in the
 * local database to find which kept sessions of the current event clash with a given time span.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.App;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.PostData;

import java.util.List;

import database.Database;

/**
 * The agenda's settings, as the larger program's sync leaves them in the SharedPreferences {@code agenda}, and the
 * overlap lookups on the sessions in My Agenda.
 */
public final class AgendaManager {

    public static final String PREFERENCES = "agenda";

    /**
     * There is one stateless instance, made eagerly, because all data lives in preferences and the
     * database.
     */
    private static final AgendaManager INSTANCE = new AgendaManager();

    private AgendaManager() {
    }

    public static AgendaManager getInstance() {
        return INSTANCE;
    }

    private static boolean setting(String key, boolean fallback) {
        return App.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(key, fallback);
    }

    /** My Agenda is kept on the device only (else on the server). */
    public boolean isLocalAgenda() {
        return setting("local", true);
    }

    /** My Agenda may not be changed. */
    public boolean isAgendaLocked() {
        return setting("locked", false);
    }

    /** The agenda is turned off: no star. */
    public boolean isAgendaDisabled() {
        return setting("disabled", false);
    }

    /** Sessions in My Agenda may overlap. */
    public boolean allowsOverlap() {
        return setting("allowoverlap", false);
    }

    public boolean isRegistrationEnabled() {
        return setting("registration", false);
    }

    /** The whole agenda has been loaded from the server. */
    public boolean isAgendaLoaded() {
        return setting("loaded", false);
    }

    public boolean isSyncing() {
        return setting("syncing", false);
    }

    /** The sessions in My Agenda on {@code date} whose time overlaps start to end ("HH:mm" or "HHhmm"). */
    public List<PostData> getOverlappingSessions(String date, String start, String end) {
        // Times are compared as text after 'h' becomes ':' on both sides, with strict < and >, so
        // spans that only touch do not clash. Example: for 10:00–11:00, a kept session at
        // 09h30–10h00 gives "10:00" > "10:00", which is false, so there is no overlap. A kept
        // session at 10h30–11h30 gives "10:30" < "11:00" and "11:30" > "10:00", so it overlaps.
        // Text order matches time order only when hours have two digits. Sessions already in My
        // Agenda are matched too, including the one asked about if it is there.
        return Database.query("SELECT sessions.* FROM sessions INNER JOIN myagenda ON myagenda.sessionid = sessions.id "
                        + "WHERE sessions.eventid = ? AND sessions.date = ? AND replace(sessions.starttime, 'h', ':') < ? "
                        + "AND replace(sessions.endtime, 'h', ':') > ?",
                String.valueOf(EventSession.getInstance().getEventId()), String.valueOf(date), end.replace("h", ":"),
                start.replace("h", ":"));
    }

    public boolean hasOverlap(String date, String start, String end) {
        // A single matching session is enough for true.
        return !getOverlappingSessions(date, start, end).isEmpty();
    }
}
