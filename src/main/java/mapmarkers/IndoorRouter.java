/*
 * Loads the routing graph once on a background thread: every point from indoor_routing_points, and
 * the event's paths added in both directions to an adjacency map keyed by point id. After
 * setStart, findRoute runs Dijkstra's algorithm, using the straight-line distance between two
 * points as each edge's cost, and returns the points along the route from start to end. Callers
 * should check isLoaded or wait for the listener first, because findRoute reads the maps that load
 * fills.
 */
package mapmarkers;

import android.app.Activity;

import com.melvovio.app.utils.PostData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import database.Database;

/**
 * Indoor routes: the event's routing points (indoor_routing_points) joined by walkable paths (indoor_routing_paths,
 * both ways, across maps too). findRoute gives the shortest path from the start point by straight-line length.
 */
public class IndoorRouter {

    public interface OnLoadedListener {
        void onRouterLoaded();
    }

    /** A routing point; x and y in map units. Points are matched by id. */
    public static class RoutePoint {
        public final String id, mapId;
        public final float x, y;

        public RoutePoint(String id, String mapId, String x, String y) {
            this.id = id;
            this.mapId = mapId;
            this.x = Marker.parse(x);
            this.y = Marker.parse(y);
        }
    }

    private final String mapId, eventId;
    /**
     * All routing points by id; a path endpoint with no entry here is skipped during the search.
     */
    private final Map<String, RoutePoint> points = new HashMap<>();
    /**
     * Point id to the ids of the points it joins; each path is added from both ends, so a point is
     * reached from either side.
     */
    private final Map<String, List<String>> links = new HashMap<>();
    /**
     * The volatile write after both maps are filled lets a thread that sees loaded as true also
     * see their contents.
     */
    private volatile boolean loaded;
    private RoutePoint start;

    public IndoorRouter(String mapId, String eventId) {
        this.mapId = mapId;
        this.eventId = eventId;
    }

    /** Reads the points and paths off the UI thread, then tells the listener on the UI thread. */
    public void load(final Activity activity, final OnLoadedListener listener) {
        new Thread(() -> {
            // Points are not filtered by event, so points of every event are loaded; only the
            // paths below are limited to this event.
            for (PostData p : Database.query("SELECT * FROM indoor_routing_points")) {
                points.put(p.get("id"), new RoutePoint(p.get("id"), p.get("mapid"), p.get("x"), p.get("y")));
            }
            for (PostData p : Database.query("SELECT * FROM indoor_routing_paths WHERE eventid = ?", eventId)) {
                link(p.get("startpointid"), p.get("endpointid"));
                link(p.get("endpointid"), p.get("startpointid"));
            }
            loaded = true;
            // The listener runs on the UI thread, after loaded has been set.
            activity.runOnUiThread(listener::onRouterLoaded);
        }).start();
    }

    private void link(String from, String to) {
        List<String> next = links.get(from);
        if (next == null) links.put(from, next = new ArrayList<>());
        next.add(to);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setStart(RoutePoint start) {
        this.start = start;
    }

    private static double length(RoutePoint a, RoutePoint b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /** The points from the start to {@code end}, both included; null when no path joins them. */
    public List<RoutePoint> findRoute(RoutePoint end) {
        // The start and end must be loaded points with the same ids; anything else returns null
        // without searching.
        if (start == null || end == null || !points.containsKey(start.id) || !points.containsKey(end.id)) return null;
        Map<String, Double> distance = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        Set<String> done = new HashSet<>();
        // Queue entries are {point id, distance when queued}, smallest distance first; a point can
        // be queued more than once.
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
        distance.put(start.id, 0.0);
        queue.add(new Object[]{start.id, 0.0});
        while (!queue.isEmpty()) {
            String id = (String) queue.poll()[0];
            // A second, older entry for a point that is already settled is skipped, which stands
            // in for a decrease-key step.
            if (!done.add(id)) continue;
            // The search stops as soon as the end is settled, because its distance can no longer
            // shrink.
            if (id.equals(end.id)) break;
            List<String> next = links.get(id);
            if (next == null) continue;
            for (String to : next) {
                RoutePoint target = points.get(to);
                if (target == null || done.contains(to)) continue;
                // Example: from (0, 0) to a neighbour at (3, 4), hypot adds 5 to the distance so
                // far.
                double d = distance.get(id) + length(points.get(id), target);
                Double known = distance.get(to);
                if (known == null || d < known) {
                    distance.put(to, d);
                    previous.put(to, id);
                    queue.add(new Object[]{to, d});
                }
            }
        }
        // If the queue empties before the end is settled, no path joins the two points.
        if (!done.contains(end.id)) return null;
        List<RoutePoint> path = new ArrayList<>();
        // The walk follows previous from the end back to the start, which has no entry and ends
        // the loop; when start equals end the route is just that one point.
        for (String id = end.id; id != null; id = previous.get(id)) path.add(points.get(id));
        Collections.reverse(path);
        return path;
    }
}
