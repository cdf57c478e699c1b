/*
 * Records the wall-clock time of the last user interaction, and volatile makes the write visible
 * to other threads.
 */
package com.melvovio.app.utils;

/** When the user last acted in the app. */
public final class ActivityMonitor {

    private static volatile long lastInteraction;

    private ActivityMonitor() {
    }

    public static void onUserInteraction() {
        lastInteraction = System.currentTimeMillis();
    }
}
