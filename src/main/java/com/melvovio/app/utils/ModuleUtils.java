package com.melvovio.app.utils;

import database.Database;

/** The modules (launchers) of an event. */
public final class ModuleUtils {

    private ModuleUtils() {
    }

    public static boolean hasModule(String eventId, String moduleType) {
        return Database.getRowWithArgs("launchers", "eventid = ? AND moduletypeid = ?",
                new String[]{String.valueOf(eventId), moduleType}).has("id");
    }
}
