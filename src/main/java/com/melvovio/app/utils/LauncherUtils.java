package com.melvovio.app.utils;

import android.app.Activity;

import database.Database;

/** The launcher a screen was opened from. */
public final class LauncherUtils {

    private LauncherUtils() {
    }

    /** The title of the launcher named by the activity's "launcherid" extra; "" when there is none. */
    public static String getLauncherTitle(Activity activity) {
        String launcherId = activity.getIntent().getStringExtra("launcherid");
        if (launcherId == null) return "";
        return Database.getRow("launchers", "id", launcherId).getOrDefault("title", "");
    }
}
