/*
 * Sends the event id and offset to the server's "leaderboard" path and turns the answer, a JSON
 * array of objects, into one PostData per object, keeping every key. Values become text and JSON
 * null becomes null. A missing body, or any element that is not an object, gives null for the
 * whole page rather than a partial list; a parse error is logged.
 */
package app.leaderboard;

import android.content.Context;

import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.HttpClient;
import com.melvovio.app.utils.Logging.Logger;
import com.melvovio.app.utils.PostData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loads one leaderboard page from the server: the top three, then the ranks after {@code offset} (-1: the first
 * page). Each row's data holds Position, Points, FirstName, Name, ImageUrl and RegistrantId. Blocking: call it off
 * the main thread. Null when the call fails.
 */
public class LeaderboardLoader {

    public List<PostData> load(Context context, int offset) {
        Map<String, String> params = new HashMap<>();
        params.put("eventid", EventSession.getInstance().getEventId());
        params.put("offset", String.valueOf(offset));
        String body = HttpClient.get(context, "leaderboard", params);
        if (body == null) return null;
        try {
            JSONArray rows = new JSONArray(body);
            List<PostData> page = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                PostData entry = new PostData();
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString turns numbers into their text, e.g. Points 120 becomes "120".
                    entry.put(key, row.isNull(key) ? null : row.getString(key));
                }
                page.add(entry);
            }
            return page;
        } catch (JSONException e) {
            Logger.log("LeaderboardLoader", "Bad page: " + e);
            return null;
        }
    }
}
