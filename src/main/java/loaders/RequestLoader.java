/*
 * Builds one agenda request on a loader's background thread, sends it through HttpClient and turns
 * the JSON answer into a PostData. The request's own parameters come first; the current registrant
 * and the linked session are then added, replacing any with the same names. Before the answer is
 * delivered, store writes session fullness and, for server-side agendas, the myagenda rows in one
 * transaction, so the local database already holds the answer when the caller gets it. Any failure
 * to build, send or parse the request gives null.
 */
package loaders;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.agenda.AgendaTimeUtils;
import com.melvovio.app.utils.HttpClient;
import com.melvovio.app.utils.Logging;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import account.CurrentUser;
import database.Database;

/**
 * Runs one agenda request (its operation and parameters in {@code operations}) off the main thread against the
 * server, stores the answer locally and delivers it: operation {@link #ADD} adds the session to the user's agenda,
 * {@link #REMOVE} removes it (its linked session comes back as sessionIdToAdd), any other loads the event's whole
 * agenda. The answer is a PostData of the server's fields (id, ismyagenda, isfull, or message and errormessage when
 * the server refuses); null when the request cannot be made.
 */
public class RequestLoader<T> extends AsyncTaskLoader<T> {

    /**
     * Operation ids compared with operations.getOperationId(); any other id loads the whole
     * agenda.
     */
    public static final int ADD = 100020;
    public static final int REMOVE = 100021;

    private final AgendaTimeUtils source;
    private final AsyncInputOperations<?> operations;

    public RequestLoader(Context context, AgendaTimeUtils source, AsyncInputOperations<?> operations) {
        super(context);
        this.source = source;
        this.operations = operations;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T loadInBackground() {
        // A missing input, or data that is not an AgendaRequestObject, ends the load with null and
        // sends nothing.
        if (operations == null || !(operations.getData() instanceof AgendaRequestObject)) return null;
        AgendaRequestObject request = (AgendaRequestObject) operations.getData();
        Context context = source.getContext();
        Map<String, String> params = new LinkedHashMap<>();
        // LinkedHashMap keeps the parameters in the order they were added, and the puts below
        // overwrite any request parameter with the same name.
        for (ParcelableNameValuePair param : request.getParams()) params.put(param.getName(), param.getValue());
        params.put("registrantid", CurrentUser.getRegistrantId(context));
        params.put("linkedsessionid", request.getLinkedSessionId());
        int operation = operations.getOperationId();
        String path = operation == ADD ? "agenda/add" : operation == REMOVE ? "agenda/remove" : "agenda";
        String body = HttpClient.request(context, request.isPost() ? "POST" : "GET", path, params);
        // A null body from HttpClient means no answer, so nothing is stored and the result is
        // null.
        if (body == null) return null;
        try {
            JSONObject answer = new JSONObject(body);
            PostData result = new PostData();
            for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Array values such as the "sessions" list are left out of the result; every other
                // top-level value, nested objects too, is put in as a string.
                if (!(answer.get(key) instanceof JSONArray)) result.put(key, answer.getString(key));
            }
            // eventid comes from the request's own parameters; if it is missing, String.valueOf in
            // store makes it the text "null".
            store(answer, params.get("eventid"), params.get("registrantid"));
            return (T) result;
        } catch (JSONException e) {
            Logging.Logger.log("RequestLoader", path + ": " + e);
            return null;
        }
    }

    /**
     * Keeps the answer locally: each session's isfull, and its myagenda row while the agenda is the server's. The
     * whole agenda (a "sessions" list) replaces the event's myagenda rows.
     */
    private static void store(JSONObject answer, String eventId, String registrantId) throws JSONException {
        // A full agenda answer holds a "sessions" array; a single add or remove answer is itself
        // one session.
        JSONArray sessions = answer.optJSONArray("sessions");
        if (sessions == null) {
            // An answer without an id, such as a refusal that carries only message fields, changes
            // nothing locally.
            if (!answer.has("id")) return;
            sessions = new JSONArray().put(answer);
        }
        // With a local agenda only isfull is stored, because the myagenda rows belong to the
        // device and must not be overwritten.
        boolean serverAgenda = !AgendaManager.getInstance().isLocalAgenda();
        SQLiteDatabase db = Database.getDatabase();
        db.beginTransaction();
        try {
            // Only a full agenda clears the event's rows first, so sessions the server no longer
            // lists are dropped.
            if (serverAgenda && answer.has("sessions")) {
                db.delete("myagenda", "eventid = ?", new String[]{String.valueOf(eventId)});
            }
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.getJSONObject(i);
                String id = session.getString("id");
                if (session.has("isfull")) {
                    ContentValues full = new ContentValues();
                    full.put("isfull", session.getString("isfull"));
                    db.update("sessions", full, "id = ?", new String[]{id});
                }
                if (!serverAgenda) continue;
                // Each session's row is deleted and then written again only when ismyagenda is
                // "1"; a "0" from a remove answer therefore leaves it out of the agenda.
                db.delete("myagenda", "sessionid = ?", new String[]{id});
                if ("1".equals(session.optString("ismyagenda"))) {
                    ContentValues row = new ContentValues();
                    row.put("sessionid", id);
                    row.put("eventid", eventId);
                    row.put("registrantid", registrantId);
                    db.insert("myagenda", null, row);
                }
            }
            // Without this call endTransaction rolls back, so a JSONException partway through
            // leaves the tables as they were.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
