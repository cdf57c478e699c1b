/*
 * Static helpers that turn the current clock into the server's seconds string and a millisecond
 * time into a relative phrase.
 */
package com.melvovio.app.utils;

import android.text.format.DateUtils;

/** Times as the server takes them, and as the screens show them. */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** Now, in seconds since 1970 (UTC). */
    public static String getTimestamp() {
        // Integer division drops the milliseconds, so 1700000000999 ms gives "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** The time relative to now, e.g. "5 minutes ago". */
    public static String formatRelative(long time) {
        // The time is in milliseconds; MINUTE_IN_MILLIS sets the smallest unit, so gaps under a
        // minute are not shown in seconds.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                .toString();
    }
}
