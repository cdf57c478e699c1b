/*
 * Sends one meeting response to the server in the background and reports the outcome through a
 * callback. The request carries the current event id, the session id, the signed-in registrant id,
 * and accept as "1" or "0". The reply body is parsed as JSON in the background step. A null body,
 * or any reply with an error key, counts as failure; every other reply is success.
 */
package sync;

import android.app.Activity;

import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.HttpClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import account.CurrentUser;
import localization.StringResources;

/** The user's answers to the event platform's server, such as a meeting response. */
public final class SyncHelper {

    public interface SyncCallback {
        void onSuccess();

        void onError(String message);
    }

    private SyncHelper() {
    }

    /**
     * Tells the server that the signed-in attendee accepts or declines the meeting {@code sessionId}; the callback
     * runs on the main thread, onError with the server's message (or a general one when the call fails).
     */
    public static void respondToMeeting(Activity activity, SyncCallback callback, String sessionId, boolean accept) {
        Map<String, String> params = new HashMap<>();
        params.put("eventid", EventSession.getInstance().getEventId());
        params.put("sessionid", sessionId);
        params.put("attendeeid", CurrentUser.getRegistrantId(activity));
        params.put("accept", accept ? "1" : "0");
        HttpClient.background(() -> {
            String body = HttpClient.request(activity, "POST", "meeting/respond", params);
            // A missing body becomes a null answer, which the next step turns into the general
            // error message.
            return body == null ? null : new JSONObject(body);
        }, answer -> {
            if (answer == null || answer.has("error")) {
                callback.onError(answer == null ? StringResources.getString("general_alert_message_something_wrong")
                        : answer.optString("error"));
            } else {
                callback.onSuccess();
            }
        });
    }
}
