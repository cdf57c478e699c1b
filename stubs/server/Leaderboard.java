/*
 * STUB (part of the event server stand-in, see EventServer). Leaderboard pages computed from the registrants' points.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * GET /leaderboard?offset=N[&eventid=E]: the event's registrants ranked by points (ties by name), Position 1, 2, 3...
 * Every page starts with the top three (the podium), followed by up to PAGE_SIZE rows whose Position is above the
 * offset and above 3. Offset -1 asks for the first page; a later page (offset 0 or more) with no ranks after its
 * offset is empty. Each row: Position, Points, FirstName, Name, ImageUrl, RegistrantId.
 */
class Leaderboard implements EventServer.Handler {

    static final int PAGE_SIZE = 25;

    @Override
    public Object handle(EventServer server, EventServer.Request request) throws JSONException {
        String eventId = request.param("eventid");
        int offset = request.intParam("offset", -1);
        JSONArray registrants = server.data.optJSONArray("registrants");
        List<JSONObject> ranked = new ArrayList<>();
        for (int i = 0; registrants != null && i < registrants.length(); i++) {
            JSONObject registrant = registrants.getJSONObject(i);
            if (eventId == null || !registrant.has("eventid") || eventId.equals(registrant.optString("eventid"))) {
                ranked.add(registrant);
            }
        }
        ranked.sort(Comparator.comparingLong((JSONObject r) -> -r.optLong("points"))
                .thenComparing(r -> r.optString("name") + " " + r.optString("firstname")));
        JSONArray page = new JSONArray();
        if (offset >= 0 && ranked.size() <= offset) return page;
        int from = Math.max(offset, 3);
        for (int i = 0; i < ranked.size(); i++) {
            int position = i + 1;
            if (position <= 3 || (position > from && position <= from + PAGE_SIZE)) {
                page.put(row(ranked.get(i), position));
            }
        }
        return page;
    }

    private static JSONObject row(JSONObject registrant, int position) throws JSONException {
        return new JSONObject()
                .put("Position", String.valueOf(position))
                .put("Points", String.valueOf(registrant.optLong("points")))
                .put("FirstName", registrant.optString("firstname"))
                .put("Name", registrant.optString("name"))
                .put("ImageUrl", registrant.optString("imageurl"))
                .put("RegistrantId", registrant.optString("id"));
    }
}
