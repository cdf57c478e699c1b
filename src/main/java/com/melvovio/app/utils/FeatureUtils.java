/*
 * Every check looks up a launchers row by module type and event id. A feature counts as present
 * when that row has an id, and the same row gives the launcher's id and title.
 */
package com.melvovio.app.utils;

import database.Database;

/** The features of an event: its launchers, by module type. */
public final class FeatureUtils {

    /** The module type of the plain agenda. */
    public static String defaultModuleType = "10";

    private FeatureUtils() {
    }

    private static PostData launcher(String moduleType, String eventId) {
        return Database.getRowWithArgs("launchers", "moduletypeid = ? AND eventid = ?",
                new String[]{moduleType, String.valueOf(eventId)});
    }

    /** Whether the current event has a launcher of this module type. */
    public static boolean isModuleEnabled(String moduleType) {
        // Uses the event id stored in EventSession, so the answer follows whichever event is
        // current.
        return hasFeature(moduleType, EventSession.getInstance().getEventId());
    }

    /** The id of the event's launcher of this module type; null when there is none. */
    public static String getModuleValue(String moduleType, String eventId) {
        return launcher(moduleType, eventId).get("id");
    }

    public static String getModuleTitle(String moduleType, String eventId) {
        // Falls back to the empty string when there is no row or no title.
        return launcher(moduleType, eventId).getOrDefault("title", "");
    }

    /** Whether the event has a launcher of this module type. */
    public static boolean hasFeature(String moduleType, String eventId) {
        return launcher(moduleType, eventId).has("id");
    }
}
