/*
 * Fetches a session's rating figures from the server's "ratings" path, writes the rating columns
 * into the local sessions row, and returns that row with the answer's fields laid over it.
 * getSessionData falls back to the stored row when the call fails. Every request carries the same
 * identifying parameters from params: event, session, registrant and the device's ANDROID_ID. The
 * popup posts to "ratings/submit" through HttpClient.background, stores the answer the same way
 * and then passes RESULT_OK to the activity's fragments. The overview shows the same "ratings"
 * answer as text. getSessionData and fetchSessionData block and must run off the main thread.
 */
package api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.HttpClient;
import com.melvovio.app.utils.PostData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import account.CurrentUser;
import database.Database;
import localization.StringResources;

/**
 * A session's rating data (average, own rating, count), kept in the session's row and fetched from the server, and
 * the rating popup (rate, review, submit to the server) and overview.
 */
public class SessionApi {

    /** The rating columns of the session's row that the server's answer fills. */
    private static final String[] FIELDS = {"averagerating", "numberofrates", "ownrating", "deviceid", "reviewid"};

    /** The rating data as the server holds it, kept locally too; the local row when the call fails. Blocking. */
    public PostData getSessionData(Context context, String type, String id) {
        // Null from fetchSessionData means the request or its JSON failed. The stored row is
        // returned instead, with the ratings last kept.
        PostData data = fetchSessionData(context, type, id);
        return data == null ? Database.findFirst("sessions", "id", id) : data;
    }

    /** The rating data as the server holds it, kept locally too; null when the call fails. Blocking. */
    public PostData fetchSessionData(Context context, String type, String id) {
        JSONObject answer = call(context, "GET", "ratings", params(context, id));
        return answer == null ? null : store(id, answer);
    }

    private static Map<String, String> params(Context context, String id) {
        Map<String, String> params = new HashMap<>();
        params.put("eventid", EventSession.getInstance().getEventId());
        params.put("sessionid", id);
        // The value is null when nobody is signed in; the parameters are built either way.
        params.put("registrantid", CurrentUser.getRegistrantId(context));
        // The device id is sent alongside the registrant id and is also one of the columns the
        // answer fills.
        params.put("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return params;
    }

    private static JSONObject call(Context context, String method, String path, Map<String, String> params) {
        // A null body and a body that is not a JSON object both become null, the one failure
        // signal every caller tests.
        String body = HttpClient.request(context, method, path, params);
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static PostData store(String id, JSONObject answer) {
        ContentValues values = new ContentValues();
        // optString(field, null) gives null for a field the answer lacks, so the update writes
        // null into that column rather than keeping its old value.
        for (String field : FIELDS) values.put(field, answer.optString(field, null));
        Database.update("sessions", values, "id = ?", new String[]{id});
        PostData data = Database.findFirst("sessions", "id", id);
        // Only the fields the answer carries are put over the reread row, as the text the server
        // sent.
        for (String field : FIELDS) if (answer.has(field)) data.put(field, answer.optString(field));
        return data;
    }

    /**
     * The rating popup: stars when {@code rate}, a review when {@code review} (anonymous when allowed). Submit sends
     * them to the server, keeps its answer with the session and hands the opening screen the result RESULT_OK with
     * KEY_TYPE {@code type}, as a screen started for a result would.
     */
    public void showRatingPopup(Context context, String featureId, String type, String id, String parentId, String name,
                                String speakerId, String speakerName, boolean rate, boolean review, boolean anonymous,
                                boolean moderated, boolean overview, boolean showReviews, boolean showRatings) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        RatingBar stars = new RatingBar(context);
        stars.setNumStars(5);
        // Whole-star steps mean the rating sent is 0.0 to 5.0 in steps of 1, e.g. four stars gives
        // "4.0" below.
        stars.setStepSize(1f);
        EditText text = new EditText(context);
        text.setHint(StringResources.getString("rating_hint_review"));
        CheckBox hidden = new CheckBox(context);
        hidden.setText(StringResources.getString("rating_label_anonymous"));
        if (rate) form.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (review) form.addView(text);
        // The anonymous box only appears together with the review field. When it is left out,
        // isChecked stays false and "0" is sent.
        if (review && anonymous) form.addView(hidden);
        // Cancel has no listener, so it sends nothing.
        new AlertDialog.Builder(context).setTitle(name).setView(form)
                .setNegativeButton(StringResources.getString("general_alert_button_no"), null)
                .setPositiveButton(StringResources.getString("rating_action_submit"), (dialog, which) -> {
                    // The parameters are rebuilt when Submit is pressed, so the registrant and
                    // device are read then, not when the popup opened.
                    Map<String, String> params = params(context, id);
                    // The rating, review and anonymous values are all sent even if their widgets
                    // were not shown; a bar that was not shown sends 0.0 and a missing text an
                    // empty review.
                    params.put("rating", String.valueOf(stars.getRating()));
                    params.put("review", text.getText().toString());
                    params.put("anonymous", hidden.isChecked() ? "1" : "0");
                    PostData user = CurrentUser.getUser(context);
                    // Firstname and name are joined by a space and trimmed, e.g. "Ann" with no
                    // name gives "Ann".
                    params.put("name", (user.getOrDefault("firstname", "") + " " + user.getOrDefault("name", "")).trim());
                    // The first lambda runs the request; the second gets its parsed answer or
                    // null.
                    HttpClient.background(() -> call(context, "POST", "ratings/submit", params), answer -> {
                        if (answer == null) {
                            Toast.makeText(context, StringResources.getString("general_alert_message_something_wrong"),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The answer is stored before the result is delivered, so a screen that
                        // rereads the session row on RESULT_OK sees the new rating.
                        store(id, answer);
                        deliver(context, type);
                    });
                }).show();
    }

    private static void deliver(Context context, String type) {
        // Only a FragmentActivity has fragments to notify. Any other context still gets the answer
        // stored, but no result.
        if (!(context instanceof FragmentActivity)) return;
        // The result has request code 0 and KEY_TYPE set to the session type. Every fragment of
        // the activity receives it, not only the one that opened the popup.
        Intent result = new Intent().putExtra("KEY_TYPE", type);
        for (Fragment fragment : ((FragmentActivity) context).getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(0, Activity.RESULT_OK, result);
        }
    }

    /** The overview: the server's average and count when {@code showRatings}, its reviews when {@code showReviews}. */
    public void showRatingOverview(Context context, String type, String id, String name, boolean showRatings,
                                   boolean showReviews, String parentId, String speakerId, String speakerName,
                                   boolean rate, boolean review) {
        HttpClient.background(() -> call(context, "GET", "ratings", params(context, id)), answer -> {
            if (answer == null) {
                Toast.makeText(context, StringResources.getString("general_alert_message_something_wrong"),
                        Toast.LENGTH_LONG).show();
                return;
            }
            StringBuilder text = new StringBuilder();
            if (showRatings) {
                // The average and the count are shown as the server sent them; the count fills the
                // localized rating_label_ratings_android format.
                text.append(answer.optString("averagerating")).append(" · ").append(String.format(
                        StringResources.getString("rating_label_ratings_android"), answer.optString("numberofrates")));
            }
            JSONArray reviews = answer.optJSONArray("reviews");
            // The loop condition covers showReviews being off and a missing reviews array; either
            // gives no review lines.
            for (int i = 0; showReviews && reviews != null && i < reviews.length(); i++) {
                JSONObject entry = reviews.optJSONObject(i);
                String author = entry.optString("name");
                // Each review starts a new line unless nothing has been written yet. The author is
                // added in parentheses only when the name is not empty.
                text.append(text.length() > 0 ? "\n" : "").append(entry.optString("review"))
                        .append(author.isEmpty() ? "" : " (" + author + ")");
            }
            new AlertDialog.Builder(context).setTitle(name).setMessage(text.toString())
                    .setPositiveButton(StringResources.getString("general_alert_button_ok"), null).show();
        });
    }
}
