/*
 * Adds one tappable row to the container for each session that an item links to, found by joining
 * linkedobject to sessions for the given event. An optional bold header goes in before the first
 * row only, so an item with no linked sessions adds nothing at all. Tapping a row opens that
 * session's detail screen, titled with the session's name, and marks it as coming from the agenda
 * when asked.
 */
package l7;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.InitialsFormatter;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.views.Cell;
import com.melvovio.app81358135.R;

import database.Database;
import localization.StringResources;

/** The sessions an item links to (linkedobject rows), one row each that opens the session. */
public final class LinkedItemsView {

    private LinkedItemsView() {
    }

    public static void attach(ViewGroup container, String eventId, String itemId, final Activity activity,
                              boolean agendaStyle, boolean showHeader, final boolean fromAgenda) {
        // Agenda style doubles the horizontal padding to 24 dp; the vertical padding stays at 12
        // dp either way.
        int padding = agendaStyle ? 24 : 12;
        // The ids are bound through String.valueOf, so a null id becomes the text "null" and
        // matches no row.
        for (final PostData item : Database.query("SELECT sessions.id, sessions.name FROM linkedobject JOIN sessions "
                + "ON sessions.id = linkedobject.destinationitemid WHERE linkedobject.originitemid = ? "
                + "AND sessions.eventid = ?", String.valueOf(itemId), String.valueOf(eventId))) {
            // showHeader is reused as a flag and cleared after the first row, so the header
            // appears once and only when at least one session was found.
            if (showHeader) {
                TextView header = new TextView(activity);
                header.setText(StringResources.getString("general_label_linked_items"));
                header.setTypeface(Typeface.DEFAULT_BOLD);
                container.addView(header);
                showHeader = false;
            }
            Cell row = new Cell(activity, item.get("name"), ViewUtils2.getTintedDrawable(activity, R.drawable.icon_agenda,
                    StringResources.getColor("actionImageOverlayColor")));
            // The padding values are dp, turned into pixels by dpToPixels before they are set.
            row.setPadding(InitialsFormatter.dpToPixels(padding), InitialsFormatter.dpToPixels(12), InitialsFormatter.dpToPixels(padding), InitialsFormatter.dpToPixels(12));
            row.setBackground(ViewUtils2.cellBackground());
            // The row's PostData is captured by the listener, so each tap opens the session shown
            // on that row.
            row.setOnClickListener((View v) -> {
                Intent intent = new Intent();
                intent.putExtra("id", item.get("id"));
                // The isFromAgenda extra is added only for agenda callers and is otherwise
                // missing, not false.
                if (fromAgenda) intent.putExtra("isFromAgenda", true);
                Navigator.open(activity, intent, Navigator.SESSION_DETAIL, item.get("name"));
            });
            container.addView(row);
        }
    }
}
