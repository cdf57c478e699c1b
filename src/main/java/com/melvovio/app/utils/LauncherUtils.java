/*
 * Finds the title of the launcher a screen was opened from, by its "launcherid".
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app81358135.R;

import database.Database;

/** The launcher a screen was opened from. */
public final class LauncherUtils {

    private LauncherUtils() {
    }

    /**
     * The title of the launcher named by "launcherid": an extra of the activity's intent, or an argument of the
     * screen shown in contentbox1 (a launcher tab passes it so). "" when there is none.
     */
    public static String getLauncherTitle(Activity activity) {
        String launcherId = activity.getIntent().getStringExtra("launcherid");
        // The intent extra comes first; the fragment argument is read only when the extra is
        // missing and the activity can hold fragments.
        if (launcherId == null && activity instanceof FragmentActivity) {
            Fragment screen = ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentById(R.id.contentbox1);
            Bundle args = screen == null ? null : screen.getArguments();
            if (args != null) launcherId = args.getString("launcherid");
        }
        if (launcherId == null) return "";
        // The title is read from the first launchers row whose id matches, with "" when the row
        // has no title.
        return Database.findFirst("launchers", "id", launcherId).getOrDefault("title", "");
    }
}
