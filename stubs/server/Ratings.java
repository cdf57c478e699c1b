/*
 * STUB (part of the event server stand-in, see EventServer). Session ratings and reviews.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The data's "ratings" array holds one {sessionid, registrantid, deviceid, rating, review, anonymous, name} per
 * rater. GET /ratings (sessionid, registrantid or deviceid) and POST /ratings/submit (the same plus rating 1-5,
 * review, anonymous, name; it replaces the rater's own entry) both answer the session's summary: averagerating
 * (one decimal), numberofrates, and for the rater ownrating, deviceid, reviewid; plus reviews [{name, review}].
 */
class Ratings implements EventServer.Handler {

    private final boolean submit;

    Ratings(boolean submit) {
        this.submit = submit;
    }

    @Override
    public Object handle(EventServer server, EventServer.Request request) throws JSONException {
        String sessionId = request.param("sessionid");
        if (sessionId == null) throw new IllegalArgumentException("sessionid is required");
        JSONArray ratings = EventServer.array(server.data, "ratings");
        int own = -1;
        for (int i = 0; i < ratings.length(); i++) {
            if (sessionId.equals(ratings.getJSONObject(i).optString("sessionid")) && isRater(ratings.getJSONObject(i), request)) {
                own = i;
            }
        }
        if (submit) {
            double rating = Double.parseDouble(String.valueOf(request.param("rating")));
            String review = request.param("review") == null ? "" : request.param("review").trim();
            if ((rating < 1 || rating > 5) && review.isEmpty()) throw new IllegalArgumentException("A rating of 1 to 5 or a review is required");
            JSONObject entry = new JSONObject().put("sessionid", sessionId).put("registrantid", request.param("registrantid"))
                    .put("deviceid", request.param("deviceid")).put("rating", rating).put("review", review)
                    .put("anonymous", "1".equals(request.param("anonymous"))).put("name", request.param("name"));
            if (own >= 0) ratings.put(own, entry);
            else ratings.put(entry);
            own = own >= 0 ? own : ratings.length() - 1;
        }
        double sum = 0;
        int count = 0;
        JSONArray reviews = new JSONArray();
        for (int i = 0; i < ratings.length(); i++) {
            JSONObject entry = ratings.getJSONObject(i);
            if (!sessionId.equals(entry.optString("sessionid"))) continue;
            if (entry.optDouble("rating", 0) > 0) {
                sum += entry.optDouble("rating");
                count++;
            }
            if (!entry.optString("review").isEmpty()) {
                reviews.put(new JSONObject().put("review", entry.getString("review"))
                        .put("name", entry.optBoolean("anonymous") ? "" : entry.optString("name")));
            }
        }
        JSONObject answer = new JSONObject().put("id", sessionId).put("numberofrates", String.valueOf(count))
                .put("averagerating", count == 0 ? "0.0" : String.format(Locale.ENGLISH, "%.1f", sum / count))
                .put("reviews", reviews);
        if (own >= 0) {
            JSONObject entry = ratings.getJSONObject(own);
            if (entry.optDouble("rating", 0) > 0) answer.put("ownrating", String.format(Locale.ENGLISH, "%.1f", entry.optDouble("rating")));
            answer.put("deviceid", entry.optString("deviceid"));
            if (!entry.optString("review").isEmpty()) answer.put("reviewid", sessionId + "-" + own);
        }
        return answer;
    }

    /** The entry is the requester's: the same registrant, or with no registrant the same device. */
    private static boolean isRater(JSONObject entry, EventServer.Request request) {
        String registrant = request.param("registrantid");
        if (registrant != null && !registrant.isEmpty()) return registrant.equals(entry.optString("registrantid"));
        String device = request.param("deviceid");
        return device != null && !device.isEmpty() && device.equals(entry.optString("deviceid"));
    }
}
