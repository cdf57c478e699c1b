/*
 * STUB (part of the event server stand-in, see EventServer). Meeting invitations and the invitees' responses.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /meeting/respond (sessionid, attendeeid, accept "1"/"0"): the data's "meetings" array holds one
 * {sessionid, attendeeid, meetingstatus} per invitee. The invitee's status becomes "confirmed" or "declined"; the
 * answer is {sessionid, attendeeid, meetingstatus}, or {error} when the attendee is not invited to the meeting.
 */
class Meetings implements EventServer.Handler {

    @Override
    public Object handle(EventServer server, EventServer.Request request) throws JSONException {
        JSONArray meetings = EventServer.array(server.data, "meetings");
        for (int i = 0; i < meetings.length(); i++) {
            JSONObject invite = meetings.getJSONObject(i);
            if (invite.optString("sessionid").equals(request.param("sessionid"))
                    && invite.optString("attendeeid").equals(request.param("attendeeid"))) {
                invite.put("meetingstatus", "1".equals(request.param("accept")) ? "confirmed" : "declined");
                return new JSONObject().put("sessionid", invite.getString("sessionid"))
                        .put("attendeeid", invite.getString("attendeeid"))
                        .put("meetingstatus", invite.getString("meetingstatus"));
            }
        }
        return new JSONObject().put("error", "You are not invited to this meeting.");
    }
}
