/*
 * Static, stateless text helpers that treat null input leniently where noted and build display
 * strings from parts.
 */
package com.melvovio.app.utils;

import android.text.Html;
import android.text.TextUtils;

/** Text helpers. */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        // Only null and "" count as empty; a string of spaces does not.
        return s == null || s.isEmpty();
    }

    /** "First Last" from the parts that are not blank; never null. */
    public static String fullName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        // A missing or blank part drops the space: ("Ada ", null) gives "Ada", ("Ada", "Lovelace")
        // gives "Ada Lovelace", and two blanks give "".
        return first.isEmpty() || last.isEmpty() ? first + last : first + " " + last;
    }

    /** The upper-case first letters of the first and last name, e.g. "AL" for Ada Lovelace. */
    public static String getInitials(String firstName, String lastName) {
        return InitialsFormatter.firstLetter(firstName) + InitialsFormatter.firstLetter(lastName);
    }

    /** A time range such as "09:00 - 10:30 CET": start, separator, end, then the zone when there is one. */
    public static String formatRange(String start, String separator, String end, String zone) {
        // Pieces are joined as given, without null checks; ("09:00", "-", "10:30", null) gives
        // "09:00 - 10:30".
        String range = start + " " + separator + " " + end;
        return isEmpty(zone) ? range : range + " " + zone;
    }

    /** The text with its HTML special characters written as entities. */
    public static String encodeHtml(String text) {
        // Null is passed through as null, unlike decodeHtml, which returns "".
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /** HTML text as plain text: entities decoded, line breaks kept; "" for null. */
    @SuppressWarnings("deprecation")
    public static String decodeHtml(String html) {
        // Raw newlines are turned into <br> first because HTML parsing would otherwise fold them
        // into spaces.
        return html == null ? "" : Html.fromHtml(html.replace("\n", "<br>")).toString();
    }

    /** The parts that are not empty, joined by {@code separator}. */
    public static String join(String separator, String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            // Null and empty parts are skipped entirely, so no doubled separators appear: join(",
            // ", "a", null, "", "b") gives "a, b".
            if (isEmpty(part)) continue;
            if (joined.length() > 0) joined.append(separator);
            joined.append(part);
        }
        return joined.toString();
    }

    /** A post's text as shown: markup tags dropped, escaped line breaks and quotes restored. */
    public static String cleanText(String text) {
        // Text must not be null. Tags are removed before the escape sequences are replaced, so
        // "<b>Hi</b>\\nthere" becomes "Hi" and "there" on two lines.
        return text.replaceAll("<[^>]*>", "").replace("\\n", "\n").replace("\\\"", "\"")
                .replace("\\'", "'").trim();
    }
}
