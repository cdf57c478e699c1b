/*
 * Helpers for Robolectric tests of one TCActivity screen. They seed the app's database and shared
 * preferences, start TCActivity the way navigation does, and search the drawn view tree for a row
 * by its title. Seeding must come before open, because the screen reads the rows and the current
 * event while it is set up.
 */
package app.agenda;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.Cell;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import database.Database;

/** Rows, start and lookups shared by the session detail tests. */
final class SessionDetailTestSupport {

    private SessionDetailTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes e1 (zone UTC) the current event. */
    static void currentEvent() {
        // commit rather than apply, so the event id is written before the caller goes on to open
        // the screen.
        context().getSharedPreferences(EventSession.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(EventSession.KEY_EVENT_ID, "e1").commit();
        insert("events", "id", "e1", "name", "Summit", "timezone", "UTC");
    }

    static void insert(String table, String... columnsAndValues) {
        ContentValues row = new ContentValues();
        // Arguments come as column, value pairs and are all stored as strings; an odd count throws
        // ArrayIndexOutOfBoundsException at the last column.
        for (int i = 0; i < columnsAndValues.length; i += 2) row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        Database.getDatabase().insert(table, null, row);
    }

    static void prefs(String name, String key, Object value) {
        android.content.SharedPreferences.Editor editor = context().getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        // Booleans go through putBoolean; any other value is cast to String, so a number throws
        // ClassCastException and null reaches putString, which removes the key.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /** Opens the session as the program does: TCActivity with the session detail screen id and the extras. */
    static TCActivity open(Intent extras) {
        TCActivity activity = Robolectric.buildActivity(TCActivity.class,
                Navigator.intentFor(context(), extras, Navigator.SESSION_DETAIL, "Session")).setup().get();
        // Runs the work the screen posted to the main looper during setup, so its first content is
        // in place before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The row showing {@code text} (a row emptied for a redraw shows none), anywhere on the screen; null if none. */
    static Cell row(View view, String text) {
        // Depth-first and pre-order, so the first matching cell in drawing order wins; text must
        // not be null.
        if (view instanceof Cell && ((Cell) view).title.getParent() == view
                && text.equals(((Cell) view).title.getText().toString())) return (Cell) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Cell found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
