/*
 * Groups small named settings under one preferences file, in which ShareTracker keeps a single
 * flag.
 */
package com.melvovio.app.utils;

import android.content.Context;

/** The app's own settings, kept in the SharedPreferences {@link #PREFERENCES}. */
public final class AppPreferences {

    public static final String PREFERENCES = "app_preferences";

    private AppPreferences() {
    }

    /** Whether the user has left the app to share something (the share sheet or another app was started). */
    public static final class ShareTracker {

        public static final String KEY_SHARE_STARTED = "share_started";

        private ShareTracker() {
        }

        public static void markShareStarted(Context context, boolean started) {
            // Each call overwrites the flag with started. apply writes to disk asynchronously,
            // while later reads in this process see the new value at once.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_SHARE_STARTED, started).apply();
        }
    }
}
