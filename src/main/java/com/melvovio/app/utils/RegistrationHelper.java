/*
 * Registers and unregisters the current user for a session and keeps the local tables in line with
 * the server's answer. register and unregister share send, which posts the event, session and
 * registrant ids on the HttpClient pool and handles the answer on the main thread. On a refusal or
 * a failed call it reports through the error Handler; on success it rewrites the user's persprog
 * row, stores the session's full flag and signals the done Handler. The button stays disabled
 * until the answer arrives.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import account.CurrentUser;
import database.Database;
import localization.StringResources;

/**
 * Registration for an item that requires it: whether it is open, and registering and unregistering with the
 * event platform's server.
 */
public class RegistrationHelper {

    /**
     * session is the only registration type, and send always sends itemId as "sessionid".
     */
    public enum RegistrationType { session }

    private final Activity activity;
    private final View root;
    private final RegistrationType type;
    private final String itemId;
    private final String eventId;
    private boolean showCapacity = true;

    public RegistrationHelper(Activity activity, View root, RegistrationType type, String itemId, String eventId) {
        this.activity = activity;
        this.root = root;
        this.type = type;
        this.itemId = itemId;
        this.eventId = eventId;
    }

    /** Open while the item is not closed. */
    public boolean isRegistrationOpen() {
        // Any value of isclosed other than "1", including a missing one, counts as open.
        return !"1".equals(Database.findFirst("sessions", "id", itemId).get("isclosed"));
    }

    /** Capacity is not shown for this item. */
    public void hideCapacity() {
        showCapacity = false;
    }

    /**
     * Registers with the server, which refuses a closed or full session. On success the registration is kept as the
     * user's persprog row and {@code done} restarts the screen; else {@code error} gets the server's message as
     * "registrationErrorMessage", and a refusal at capacity stores the item as full.
     */
    public void register(Button button, Handler done, Handler error, ProgressDialog progress) {
        send("registration/register", true, button, done, error, progress);
    }

    public void unregister(Button button, Handler done, Handler error, ProgressDialog progress) {
        send("registration/unregister", false, button, done, error, progress);
    }

    private void send(String path, final boolean register, final Button button, final Handler done, final Handler error,
                      final ProgressDialog progress) {
        final String attendeeId = CurrentUser.getRegistrantId(activity);
        // encode drops null values, so a missing registrant id is simply left out of the form.
        final Map<String, String> params = new HashMap<>();
        params.put("eventid", eventId);
        params.put("sessionid", itemId);
        params.put("registrantid", attendeeId);
        // The button stays disabled until the answer is handled, which blocks double submission.
        button.setEnabled(false);
        HttpClient.background(() -> {
            String body = HttpClient.request(activity, "POST", path, params);
            // A body that is not valid JSON throws inside the task, so background hands null to
            // the answer handler, just as for a failed call.
            return body == null ? null : new JSONObject(body);
        }, answer -> {
            button.setEnabled(true);
            // A failed call gets the generic message; otherwise only an "errormessage" field in
            // the answer marks a refusal.
            String message = answer == null ? StringResources.getString("general_alert_message_something_wrong")
                    : answer.optString("errormessage", null);
            // Even an empty errormessage counts as a refusal, because only a missing field gives
            // null.
            if (message != null) {
                // A refusal at capacity marks the item full, as the restarted screen then shows it.
                if (message.contains("maximum capacity")) storeFull("1");
                // The progress dialog is dismissed here only on failure; on success the done
                // Handler is signalled without touching it.
                if (progress != null && progress.isShowing()) progress.dismiss();
                Message failure = error.obtainMessage();
                // The error Handler finds the text in the message's data Bundle under
                // "registrationErrorMessage".
                failure.getData().putString("registrationErrorMessage", message);
                error.sendMessage(failure);
                return;
            }
            String[] row = {itemId, String.valueOf(attendeeId)};
            // The old row is deleted first, so registering again never duplicates it and
            // unregistering leaves none.
            Database.getDatabase().delete("persprog", "sessionid = ? AND attendeeid = ?", row);
            if (register) {
                ContentValues values = new ContentValues();
                values.put("sessionid", itemId);
                values.put("attendeeid", attendeeId);
                values.put("eventid", eventId);
                Database.insert("persprog", values);
            }
            // The server's isfull is stored on success, defaulting to "0", so a seat freed by
            // unregistering clears the flag.
            storeFull(answer.optString("isfull", "0"));
            // Done is signalled only after the local writes, so the restarted screen reads the new
            // rows.
            done.sendEmptyMessage(0);
        });
    }

    private void storeFull(String isFull) {
        ContentValues full = new ContentValues();
        full.put("isfull", isFull);
        // Only the sessions row whose id is itemId is updated.
        Database.update("sessions", full, "id = ?", new String[]{itemId});
    }
}
