/*
 * Looks up texts and colours by resource name at runtime, using getIdentifier on the app context's
 * package. A name that does not resolve falls back to a given text, to the key itself, or to
 * black, so callers never get an exception for a missing key.
 */
package localization;

import android.content.Context;
import android.graphics.Color;

import com.melvovio.app.App;

/** The app's texts and theme colours, read by key from res/values/strings.xml and colors.xml. */
public final class StringResources {

    private StringResources() {
    }

    private static int id(String key, String type) {
        Context context = App.getContext();
        // getIdentifier returns 0 for an unknown name, and a null key is treated as 0 too, so both
        // lead to the fallback.
        return key == null ? 0 : context.getResources().getIdentifier(key, type, context.getPackageName());
    }

    /** The text under {@code key}, or {@code fallback} when there is none. */
    public static String getString(String key, String fallback) {
        int id = id(key, "string");
        return id == 0 ? fallback : App.getContext().getString(id);
    }

    /** The text under {@code key}, or the key itself when there is none. */
    public static String getString(String key) {
        // Example: if "general_label_linked_items" has no string resource, that key itself is
        // shown as the text.
        return getString(key, key);
    }

    /** The theme colour under {@code key}; black when there is none. */
    public static int getColor(String key) {
        int id = id(key, "color");
        return id == 0 ? Color.BLACK : App.getContext().getColor(id);
    }
}
