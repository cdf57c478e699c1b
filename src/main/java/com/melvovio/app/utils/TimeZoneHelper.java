/*
 * Turns a zone id into a short English zone name, picking the summer or winter name from the
 * current moment.
 */
package com.melvovio.app.utils;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Labels of time zones. */
public final class TimeZoneHelper {

    private TimeZoneHelper() {
    }

    /** The short name of the zone {@code zoneId} (e.g. "CET" for Europe/Brussels); empty without a zone. */
    public static String getZoneLabel(String zoneId) {
        // Null or "" gives "" at once, without a TimeZone lookup.
        if (StringUtils.isEmpty(zoneId)) return "";
        TimeZone zone = TimeZone.getTimeZone(zoneId);
        // TimeZone.getTimeZone falls back to GMT for an unknown id; inDaylightTime picks the
        // summer name, such as "CEST", while it is in effect; English keeps labels independent of
        // the device language.
        return zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT, Locale.ENGLISH);
    }
}
