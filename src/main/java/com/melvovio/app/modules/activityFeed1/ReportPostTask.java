/*
 * Runs the report request off the main thread and shows its result on the main thread.
 * doInBackground posts the user's id as registrantid to url, and onPostExecute turns the outcome
 * into a message. Only a weak reference to the activity is held, so a closed screen is not kept
 * alive and gets no message.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.utils.HttpClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import account.CurrentUser;
import localization.StringResources;

/**
 * Reports a post or comment as inappropriate: sends the report path (PostViewModel.getReportUrl) with the signed-in
 * user to the server and tells the user whether it arrived, on {@code anchor} or, without one, as a toast.
 */
@SuppressWarnings("deprecation")
public class ReportPostTask extends AsyncTask<Void, Void, Boolean> {

    private final WeakReference<Activity> activity;
    /**
     * The application context serves the request and the user lookup, so the background work does
     * not need the activity.
     */
    private final Context context;
    private final String url;
    private final View anchor;

    public ReportPostTask(Activity activity, String url, View anchor) {
        this.activity = new WeakReference<>(activity);
        this.context = activity.getApplicationContext();
        this.url = url;
        this.anchor = anchor;
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        Map<String, String> params = new HashMap<>();
        params.put("registrantid", CurrentUser.getUser(context).get("id"));
        // Any non-null result from HttpClient.request counts as sent, and a null result is shown
        // as a failure.
        return HttpClient.request(context, "POST", url, params) != null;
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        // If the activity was collected while the request ran, no message is shown.
        if (activity.get() == null) return;
        String message = StringResources.getString(sent ? "activityfeed_message_report_sent"
                : "general_alert_message_something_wrong");
        // A Snackbar needs a view to attach to, so without an anchor a toast on the activity is
        // used instead.
        if (anchor != null) {
            Snackbar.make(anchor, message, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity.get(), message, Toast.LENGTH_LONG).show();
        }
    }
}
