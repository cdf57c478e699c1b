/*
 * Thin wrappers over android.util.Log at debug and error level.
 */
package com.melvovio.app.utils;

import android.util.Log;

/** The app's log. */
public final class Logging {

    private Logging() {
    }

    public static final class Logger {

        private Logger() {
        }

        public static void log(String tag, String message) {
            // String.valueOf makes a null message log as "null".
            Log.d(tag, String.valueOf(message));
        }

        public static void error(String tag, String message) {
            Log.e(tag, String.valueOf(message));
        }
    }
}
