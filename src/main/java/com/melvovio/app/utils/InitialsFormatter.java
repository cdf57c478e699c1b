/*
 * Turns names into up-to-two-letter initials and converts dp sizes to pixels with the display
 * density.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.App;

/** Initials and sizes for the screens' views. */
public final class InitialsFormatter {

    private InitialsFormatter() {
    }

    public static int dpToPx(float dp, Context context) {
        // Rounds to the nearest pixel; for example, 3 dp at density 1.5 is 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPixels(int dp) {
        // This uses the application context, so it works without a view or activity at hand.
        return dpToPx(dp, App.getContext());
    }

    /** The upper-case first letters of the first two words, e.g. "AL" for "Ada Lovelace"; "" for none. */
    public static String format(String name) {
        StringBuilder initials = new StringBuilder();
        // After normalize there are no empty words between words; a null or blank name splits to
        // [""], which is skipped.
        for (String word : normalize(name).split(" ")) {
            // The letter count stops at two; for example, "ada  van lovelace" gives "AV".
            if (!word.isEmpty() && initials.length() < 2) initials.append(firstLetter(word));
        }
        return initials.toString();
    }

    /** The upper-case first letter of the text; "" for none. */
    public static String firstLetter(String text) {
        String trimmed = normalize(text);
        // toUpperCase uses the device's default locale.
        return trimmed.isEmpty() ? "" : trimmed.substring(0, 1).toUpperCase();
    }

    /** The text trimmed, with each run of white space as one space; "" for null. */
    public static String normalize(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }
}
