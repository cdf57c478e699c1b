/*
 * Shows a confirmation before a report is sent, and starts a ReportPostTask with the same
 * activity, url and anchor when the user accepts.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.view.View;

import com.melvovio.app.views.ColorDot;

import localization.StringResources;

/** Asks whether to report a post or comment; OK sends the report (ReportPostTask). */
public class ReportDialog {

    private final Activity activity;
    private final String url;
    private final View anchor;

    public ReportDialog(Activity activity, String url, View anchor) {
        this.activity = activity;
        this.url = url;
        this.anchor = anchor;
    }

    public void show() {
        // A new task is built each time OK is pressed, because an AsyncTask instance can be
        // executed only once.
        ColorDot.showConfirm(activity, true, StringResources.getString("activityfeed_title_report"),
                StringResources.getString("activityfeed_message_report_confirm"),
                StringResources.getString("general_action_ok"), StringResources.getString("general_action_cancel"),
                (view, dialog) -> new ReportPostTask(activity, url, anchor).execute(), null);
    }
}
