/*
 * Shows a long toast on the given activity. A null activity shows nothing and throws nothing.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.widget.Toast;

/** Small app-wide helpers. */
public final class AppUtils {

    private AppUtils() {
    }

    public static void showMessage(Activity activity, String message) {
        if (activity != null) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
