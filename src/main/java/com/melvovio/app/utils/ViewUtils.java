/*
 * Shows localized strings, looked up by key in StringResources, in text views.
 */
package com.melvovio.app.utils;

import android.widget.TextView;

import localization.StringResources;
import android.view.View;

/** View helpers. */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Shows the text under {@code key}. */
    public static void setLocalizedText(TextView view, String key) {
        view.setText(StringResources.getString(key));
    }

    /** Shows the text under {@code key} in the TextView {@code id} of {@code root}. */
    public static void setLocalizedText(View root, int id, String key) {
        // The view under id must exist and be a TextView, or the cast or setText fails.
        setLocalizedText((TextView) root.findViewById(id), key);
    }
}
