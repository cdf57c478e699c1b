/*
 * Checks IndoorRouter's route search on a small graph written into the database: points on maps m1
 * and m2 and paths tagged with events. A router for m1 and event e1 is loaded against a real
 * activity and asked for routes by point id. Routes are expected to be the shortest by length, in
 * either direction and across maps, using only the router's event, and null when unreachable or
 * unknown.
 */
package mapmarkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.content.ContentValues;

import com.melvovio.app.TCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import database.Database;

@RunWith(RobolectricTestRunner.class)
public class IndoorRouterTest {

    private static void insert(String table, String... pairs) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        Database.getDatabase().insert(table, null, row);
    }

    private static void point(String id, String mapId, String x, String y) {
        insert("indoor_routing_points", "id", id, "mapid", mapId, "x", x, "y", y);
    }

    private static void path(String eventId, String a, String b) {
        insert("indoor_routing_paths", "id", a + b, "eventid", eventId, "startpointid", a, "endpointid", b);
    }

    /**
     * Only ids reach the assertions; every RoutePoint is built on m1 at 0/0, including c and e,
     * which lie on m2.
     */
    private static List<String> route(IndoorRouter router, String from, String to) {
        router.setStart(new IndoorRouter.RoutePoint(from, "m1", "0", "0"));
        List<IndoorRouter.RoutePoint> path = router.findRoute(new IndoorRouter.RoutePoint(to, "m1", "0", "0"));
        if (path == null) return null;
        List<String> ids = new ArrayList<>();
        for (IndoorRouter.RoutePoint p : path) ids.add(p.id);
        return ids;
    }

    @Test
    public void findsTheShortestPathByLengthBothWaysAndAcrossMapsAndNullWithoutOne() throws Exception {
        // a-b-c is two hops of 10; a-d-c is two hops via a long detour; a-c directly is another event's path.
        point("a", "m1", "0", "0");
        point("b", "m1", "10", "0");
        point("d", "m1", "0", "50");
        point("c", "m2", "20", "0");
        point("e", "m2", "90", "90");
        point("f", "m1", "5", "5");
        // By length a-b-c is 10 + 10 = 20 and a-d-c is 50 + about 53.9 = 103.9. b-a and c-b are
        // stored against the route's direction. e2's a-c, only 20, belongs to another event.
        path("e1", "a", "d");
        path("e1", "d", "c");
        path("e1", "b", "a");
        path("e1", "c", "b");
        path("e2", "a", "c");
        path("e2", "a", "f");
        IndoorRouter router = new IndoorRouter("m1", "e1");
        boolean[] told = {false};
        router.load(Robolectric.buildActivity(TCActivity.class).setup().get(), () -> told[0] = true);
        // Sleeps and runs the main looper, for up to about 10 s, until the load callback has set
        // told.
        for (int i = 0; i < 1000 && !told[0]; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }

        assertEquals(List.of("a", "b", "c"), route(router, "a", "c"));
        assertEquals(List.of("c", "b", "a"), route(router, "c", "a"));
        // Start equals goal: a one-point route.
        assertEquals(List.of("b"), route(router, "b", "b"));
        assertNull(route(router, "a", "e"));
        // f is joined to a only by e2's path.
        assertNull(route(router, "a", "f"));
        assertNull(route(router, "a", "unknown"));
    }
}
