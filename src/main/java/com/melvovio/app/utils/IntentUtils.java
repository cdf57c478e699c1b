/*
 * Passes events and links to other apps. addCalendarEvent turns two date-time strings into epoch
 * millis in the event session's time zone, picks the first calendar the provider lists and inserts
 * an event row. The open methods forward to LinkUtils.openLink.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Hands things to other apps: the calendar, the browser, a document viewer. */
public final class IntentUtils {

    private IntentUtils() {
    }

    private static long millis(String dateTime, TimeZone zone) throws ParseException {
        // A new formatter is made on each call, because SimpleDateFormat keeps parse state and is
        // not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(zone);
        // A string that does not match the pattern throws ParseException, which the caller turns
        // into -1.
        return format.parse(dateTime).getTime();
    }

    /**
     * Writes an event into the device's first calendar; start and end are "yyyy-MM-dd HH:mm:ss" in the event's
     * time zone. Returns the new event's id, or -1 when it could not be written.
     */
    public static long addCalendarEvent(Activity activity, String start, String end, String title, String description,
                                        String location, boolean allDay) {
        String zoneId = EventSession.getInstance().getTimeZone();
        // Without a session time zone the device's zone is used, both to read the times and as the
        // event's stored zone.
        TimeZone zone = zoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId);
        // Calendar id 1 is used when the query gives no rows, returns null or throws.
        long calendarId = 1;
        try (Cursor c = activity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            // This takes the first row in the provider's order, which is not necessarily a primary
            // calendar.
            if (c != null && c.moveToFirst()) calendarId = c.getLong(0);
        } catch (RuntimeException noCalendar) {
            // the first calendar id stays
        }
        try {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.DTSTART, millis(start, zone));
            values.put(CalendarContract.Events.DTEND, millis(end, zone));
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
            values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, zone.getID());
            // Writing to the calendar provider needs calendar permission; without it the insert
            // throws a SecurityException, which the catch below turns into -1.
            Uri uri = activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            // parseId reads the number at the end of the returned content URI, which is the new
            // event's row id.
            return uri == null ? -1 : ContentUris.parseId(uri);
        } catch (ParseException | RuntimeException e) {
            Logging.Logger.error("Calendar", "Cannot add the event: " + e.getMessage());
            return -1;
        }
    }

    public static void openUrl(Fragment fragment, String url) {
        // requireActivity throws when the fragment is not attached to an activity.
        LinkUtils.openLink(fragment.requireActivity(), url);
    }

    public static void openDocument(Activity activity, String link) {
        LinkUtils.openLink(activity, link);
    }
}
