package com.melvovio.app.utils;

import android.widget.TextView;

import localization.StringResources;

/** View helpers. */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Shows the text under {@code key}. */
    public static void setLocalizedText(TextView view, String key) {
        view.setText(StringResources.getString(key));
    }
}
