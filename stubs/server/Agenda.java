/*
 * STUB (part of the event server stand-in, see EventServer). Each registrant's personal programme: My Agenda and
 * session registration, computed from the event's sessions with the overlap, closed and capacity rules.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data's "agenda" array holds one {registrantid, sessionid} per session a registrant has added or registered for;
 * "sessions" holds the event's sessions (id, eventid, date, starttime, endtime, maximumcapacity, isclosed) and
 * "agendasettings" {allowoverlap}. Every request names registrantid and, but for LIST, sessionid.
 * <ul>
 * <li>ADD / REGISTER: refused while the session is closed, holds maximumcapacity entries, or overlaps one of the
 * registrant's sessions on its date (unless allowoverlap); a refusal is {message, errormessage}.</li>
 * <li>REMOVE / UNREGISTER: drops the entry; a linkedsessionid comes back as sessionIdToAdd.</li>
 * <li>An answer: {id, ismyagenda "1"/"0", isfull "1"/"0"}. LIST (eventid): {sessions: [that answer per session]}.</li>
 * </ul>
 */
class Agenda implements EventServer.Handler {

    enum Action { ADD, REMOVE, LIST, REGISTER, UNREGISTER }

    private final Action action;

    Agenda(Action action) {
        this.action = action;
    }

    @Override
    public Object handle(EventServer server, EventServer.Request request) throws JSONException {
        String registrant = request.param("registrantid");
        if (registrant == null || registrant.isEmpty()) throw new IllegalArgumentException("registrantid is required");
        JSONArray agenda = EventServer.array(server.data, "agenda");
        JSONArray sessions = EventServer.array(server.data, "sessions");
        if (action == Action.LIST) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.getJSONObject(i);
                String eventId = request.param("eventid");
                if (eventId == null || eventId.equals(session.optString("eventid", eventId))) {
                    list.put(answer(agenda, session, indexOf(agenda, registrant, session.getString("id")) >= 0));
                }
            }
            return new JSONObject().put("sessions", list);
        }
        JSONObject session = EventServer.find(sessions, "id", request.param("sessionid"));
        if (session == null) throw new IllegalArgumentException("Unknown session " + request.param("sessionid"));
        int entry = indexOf(agenda, registrant, session.getString("id"));
        boolean adding = action == Action.ADD || action == Action.REGISTER;
        if (adding && entry < 0) {
            String refusal = refusal(server, agenda, sessions, registrant, session);
            if (refusal != null) return new JSONObject().put("message", refusal).put("errormessage", refusal);
            agenda.put(new JSONObject().put("registrantid", registrant).put("sessionid", session.getString("id")));
        } else if (!adding && entry >= 0) {
            agenda.remove(entry);
        }
        JSONObject answer = answer(agenda, session, adding);
        if (!adding && request.param("linkedsessionid") != null) {
            answer.put("sessionIdToAdd", request.param("linkedsessionid"));
        }
        return answer;
    }

    private static String refusal(EventServer server, JSONArray agenda, JSONArray sessions, String registrant,
                                  JSONObject session) throws JSONException {
        if ("1".equals(session.optString("isclosed"))) return "Registration for this session is closed.";
        if (full(agenda, session)) return "This session has reached its maximum capacity.";
        JSONObject settings = server.data.optJSONObject("agendasettings");
        if (settings != null && settings.optBoolean("allowoverlap")) return null;
        for (int i = 0; i < agenda.length(); i++) {
            JSONObject entry = agenda.getJSONObject(i);
            if (!registrant.equals(entry.optString("registrantid"))) continue;
            JSONObject other = EventServer.find(sessions, "id", entry.optString("sessionid"));
            if (other != null && other.optString("date").equals(session.optString("date"))
                    && minutes(other.optString("starttime")) < minutes(session.optString("endtime"))
                    && minutes(other.optString("endtime")) > minutes(session.optString("starttime"))) {
                return "You already have a session at this time: " + other.optString("name", other.getString("id")) + ".";
            }
        }
        return null;
    }

    private static JSONObject answer(JSONArray agenda, JSONObject session, boolean in) throws JSONException {
        return new JSONObject().put("id", session.getString("id")).put("ismyagenda", in ? "1" : "0")
                .put("isfull", full(agenda, session) ? "1" : "0");
    }

    /** A session with a maximumcapacity above 0 is full once that many registrants hold it. */
    private static boolean full(JSONArray agenda, JSONObject session) throws JSONException {
        int capacity = session.optInt("maximumcapacity", 0);
        int taken = 0;
        for (int i = 0; i < agenda.length(); i++) {
            if (session.getString("id").equals(agenda.getJSONObject(i).optString("sessionid"))) taken++;
        }
        return capacity > 0 && taken >= capacity;
    }

    /** "09:30" or "09h30" as minutes of the day. */
    private static int minutes(String time) {
        String[] parts = time.replace('h', ':').split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
    }

    private static int indexOf(JSONArray agenda, String registrant, String sessionId) throws JSONException {
        for (int i = 0; i < agenda.length(); i++) {
            JSONObject entry = agenda.getJSONObject(i);
            if (registrant.equals(entry.optString("registrantid")) && sessionId.equals(entry.optString("sessionid"))) {
                return i;
            }
        }
        return -1;
    }
}
