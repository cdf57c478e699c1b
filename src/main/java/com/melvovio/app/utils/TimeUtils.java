package com.melvovio.app.utils;

/** Times as the server takes them. */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** Now, in seconds since 1970 (UTC). */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
