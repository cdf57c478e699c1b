/*
 * Builds slash-joined tracking keys and reports a fragment's view to Analytics under the
 * fragment's simple class name together with such a key.
 */
package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/** Screen keys (module, kind, id) for tracking, recorded with the analytics stand-in. */
public final class FragmentUtils {

    private FragmentUtils() {
    }

    public static String trackingInfo(String module, String kind, String id) {
        // Java string joining turns a null part into the text "null"; for example ("agenda",
        // "session", "42") gives "agenda/session/42".
        return module + "/" + kind + "/" + id;
    }

    public static void setTracking(Fragment fragment, String key) {
        Analytics.instance.trackView(fragment.getClass().getSimpleName(), key);
    }
}
