/*
 * Parses time text in a given pattern and formats times and dates with the device's own settings.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates and times as the device shows them. */
public final class DateUtils {

    private DateUtils() {
    }

    /** A time given in {@code pattern} (e.g. "14:05" for "HH:mm") in the device's 12 or 24 hour form; unparsable text stays. */
    public static String formatTime(Context context, String time, String pattern) {
        // The input is parsed with ENGLISH, so am/pm markers read the same on any device, and the
        // output uses the default locale. Example: "14:05" with "HH:mm" gives "14:05" on a 24-hour
        // device and "2:05 PM" on a 12-hour device in English. A null time returns "".
        try {
            Date date = new SimpleDateFormat(pattern, Locale.ENGLISH).parse(time);
            String out = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
            return new SimpleDateFormat(out, Locale.getDefault()).format(date);
        } catch (ParseException | NullPointerException e) {
            return time == null ? "" : time;
        }
    }

    public static String formatDate(Context context, Date date) {
        return DateFormat.getLongDateFormat(context).format(date);
    }
}
