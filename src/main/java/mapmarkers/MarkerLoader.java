/*
 * Collects every marker for one map and event on a background thread and hands over the finished
 * list in a single call. Exhibitors and sessions are skipped when both coordinates are stored as
 * the string '0', so unplaced rows never appear. Child maps are matched by parentId with no such
 * filter. The list holds exhibitors, then sessions, then map links. The same scale goes to every
 * marker so all coordinates share bitmap pixels.
 */
package mapmarkers;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.PostData;

import java.util.ArrayList;

import database.Database;

/**
 * Loads a map's markers off the UI thread: its placed exhibitors and sessions, and the links to its child maps.
 * The listener is called on this thread.
 */
public class MarkerLoader extends Thread {

    public interface Listener {
        void onMarkersLoaded(ArrayList<Marker> markers);
    }

    private final BaseFragment fragment;
    private final Listener listener;
    private final String mapId, eventId;
    private final float scale;

    public MarkerLoader(BaseFragment fragment, Listener listener, String mapId, String eventId, float scale) {
        this.fragment = fragment;
        this.listener = listener;
        this.mapId = mapId;
        this.eventId = eventId;
        this.scale = scale;
    }

    @Override
    public void run() {
        ArrayList<Marker> markers = new ArrayList<>();
        for (PostData row : Database.query("SELECT * FROM exhibitors WHERE mapid = ? AND eventid = ? "
                + "AND NOT (x1 = '0' AND y1 = '0')", mapId, eventId)) {
            markers.add(new ExhibitorMarker(fragment, row, "x1", "y1", scale));
        }
        for (PostData row : Database.query("SELECT * FROM sessions WHERE mapid = ? AND eventid = ? "
                + "AND NOT (xpos = '0' AND ypos = '0')", mapId, eventId)) {
            markers.add(new SessionMarker(fragment, row, "xpos", "ypos", scale));
        }
        for (PostData row : Database.query("SELECT * FROM map WHERE parentId = ? AND eventid = ?", mapId, eventId)) {
            markers.add(new MapLinkMarker(fragment, row, scale));
        }
        // Called even when every query returns nothing, in which case the list is empty.
        listener.onMarkersLoaded(markers);
    }
}
