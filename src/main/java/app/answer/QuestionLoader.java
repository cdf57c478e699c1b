/*
 * Runs one question operation per loader off the main thread. loadInBackground reads the operation
 * id and request from the AsyncInputOperations given at construction, dispatches on the id, and
 * returns a different type per operation through the unchecked cast to D. The three network
 * operations turn the request's name-value pairs into a map and send them through HttpClient to a
 * "questions" path, as GET or POST according to the request. The speaker query and the saving of a
 * fetched question go through SpeakerDataSource. A JSON error, or an unknown operation id, gives
 * null.
 */
package app.answer;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.HttpClient;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import localization.StringResources;

/**
 * Runs one question operation off the main thread: 10002 the screen's speaker query on the local database
 * (ArrayList of PostData), 10001 sends a question (the server's JSONObject with status and error), 10033 fetches a
 * question into the local question table (the request, or null when it could not), 100014 sends an answer (PostData
 * with id and question_isanswered, or an error text).
 */
public class QuestionLoader<D> extends AsyncTaskLoader<D> {

    static final int SEND_QUESTION = 10001;
    static final int SPEAKERS = 10002;
    static final int FETCH_QUESTION = 10033;
    static final int SEND_ANSWER = 100014;

    private final SpeakerDataSource dataSource;
    private final AsyncInputOperations<QuestionRequestObject> input;

    public QuestionLoader(Context context, SpeakerDataSource dataSource,
                          AsyncInputOperations<QuestionRequestObject> input) {
        super(context);
        this.dataSource = dataSource;
        this.input = input;
    }

    @Override
    @SuppressWarnings("unchecked")
    public D loadInBackground() {
        // With no input or no data, the result is null and nothing is queried or sent.
        if (input == null || input.getData() == null) return null;
        QuestionRequestObject request = input.getData();
        try {
            switch (input.getOperationId()) {
                case SPEAKERS:
                    // Runs the SQL text the screen put in the request, unchanged.
                    return (D) dataSource.query(request.getSql());
                case SEND_QUESTION: {
                    String body = call("questions/add", request);
                    // With no answer the caller still gets a JSONObject: status is empty and error
                    // holds the no-network text, so both keys can be read the same way.
                    return (D) (body == null ? new JSONObject().put("status", "").put("error", noConnection())
                            : new JSONObject(body));
                }
                case FETCH_QUESTION: {
                    String body = call("questions/get", request);
                    if (body == null) return null;
                    JSONObject question = new JSONObject(body);
                    // An answer without an id counts as not found: nothing is saved and null is
                    // returned.
                    if (!question.has("id")) return null;
                    dataSource.saveQuestion(question);
                    // The caller gets its own request back; the fetched question lives only in the
                    // local table.
                    return (D) request;
                }
                case SEND_ANSWER: {
                    String body = call("questions/answer", request);
                    // Failures come back as a String and success as PostData, so the caller must
                    // tell them apart by type.
                    if (body == null) return (D) noConnection();
                    JSONObject result = new JSONObject(body);
                    // A non-empty error field wins over id and question_isanswered.
                    if (!result.optString("error").isEmpty()) return (D) result.getString("error");
                    PostData answer = new PostData();
                    // getString throws when id or question_isanswered is missing, which ends in
                    // the catch and returns null.
                    answer.put("id", result.getString("id"));
                    answer.put("question_isanswered", result.getString("question_isanswered"));
                    return (D) answer;
                }
                default:
                    return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    private String call(String path, QuestionRequestObject request) {
        Map<String, String> params = new LinkedHashMap<>();
        // The LinkedHashMap keeps the request's parameter order; a repeated name keeps its last
        // value.
        for (ParcelableNameValuePair param : request.getParams()) params.put(param.getName(), param.getValue());
        return HttpClient.request(getContext(), request.isPost() ? "POST" : "GET", path, params);
    }

    private static String noConnection() {
        return StringResources.getString(Constants.NO_NETWORK_MESSAGE);
    }
}
