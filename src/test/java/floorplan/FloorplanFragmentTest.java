/*
 * Robolectric checks of the floorplan screen in TCActivity, fed by rows written straight into the
 * app database. rows() runs before each test. Each test then adds its own rows and opens the
 * screen with open(). It taps, clicks, returns picker results or pauses and resumes the activity,
 * and asserts on the views produced. Images, markers and routing data arrive on other threads, so
 * checks go through waitFor, which alternates real sleeps with main-looper time. Private state
 * such as the router and the drawn path is read with field().
 */
package floorplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app81358135.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import database.Database;
import drawable.ImageDrawable;
import mapmarkers.GroupCountMarker;
import mapmarkers.IndoorRouter;
import mapmarkers.Marker;

@RunWith(RobolectricTestRunner.class)
public class FloorplanFragmentTest {

    /**
     * Replaced by every open() call; tap, container and pick read the screen opened last, so
     * open() must come first.
     */
    private TCActivity activity;
    private ActivityController<TCActivity> controller;

    /**
     * Pairs alternate column name and value, all stored as strings: insert("map", "id", "m1")
     * writes id = m1. An odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    public static void insert(String table, String... pairs) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        Database.getDatabase().insert(table, null, row);
    }

    /**
     * Writes an all-black PNG of the given size to a temp file deleted at JVM exit and returns its
     * file: URI. Only the pixel size matters, since the tests tell images apart by bitmap width.
     */
    public static String image(int width, int height) throws Exception {
        File file = File.createTempFile("map", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.toURI().toString();
    }

    /** Runs the main looper until {@code done} holds; image loads, markers and the router run on their own threads. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, each with 10 ms of real sleep so worker threads can progress and 50
        // ms of main-looper time for posted and delayed work: about 10 s of wall time before
        // giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The supplier runs once more here, so one with side effects, like the tapping lambda
        // below, acts again.
        assertTrue(done.getAsBoolean());
    }

    /**
     * getDeclaredField sees only the runtime class, not its superclasses, so the field must be
     * declared there or NoSuchFieldException fails the test.
     */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Before
    public void rows() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(EventSession.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(EventSession.KEY_EVENT_ID, "e1").commit();
        // Map units 2000 x 1000 on a 400 x 200 image: 5 units a pixel.
        insert("map", "id", "m1", "parentId", "0", "eventid", "e1", "title", "Hall", "imageurl", image(400, 200),
                "width", "2000", "height", "1000");
        // Annex's x1/y1, 1900/500, fall at 380/100 px on Hall's image.
        insert("map", "id", "m2", "parentId", "m1", "eventid", "e1", "title", "Annex", "imageurl", image(400, 200),
                "width", "2000", "height", "1000", "x1", "1900", "y1", "500");
        // On Hall's image Acme lands at 50/50 px, Beta at 350/50 and Island at 200/180.
        insert("exhibitors", "id", "x1", "eventid", "e1", "mapid", "m1", "name", "Acme", "x1", "250", "y1", "250");
        insert("exhibitors", "id", "x2", "eventid", "e1", "mapid", "m1", "name", "Beta", "x1", "1750", "y1", "250");
        insert("exhibitors", "id", "x3", "eventid", "e1", "mapid", "m1", "name", "Island", "x1", "1000", "y1", "900");
    }

    /**
     * eventid e1 is always added to the given extras, and setup() runs create, start and resume.
     * Waiting for a drawable means callers can tap and zoom on a loaded image.
     */
    private FloorplanFragment open(Intent extras) throws Exception {
        controller = Robolectric.buildActivity(TCActivity.class,
                Navigator.intentFor(RuntimeEnvironment.getApplication(), extras.putExtra("eventid", "e1"),
                        Navigator.FLOORPLAN, "Floorplan")).setup();
        activity = controller.get();
        FloorplanFragment fragment = (FloorplanFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contentbox1);
        ImageViewTouch map = activity.findViewById(R.id.floorplan);
        waitFor(() -> map.getDrawable() != null);
        return fragment;
    }

    /**
     * Mapping through the current image matrix makes the tap land on the same bitmap point
     * whatever the zoom and pan.
     */
    private void tap(float bitmapX, float bitmapY) {
        ImageViewTouch map = activity.findViewById(R.id.floorplan);
        float[] p = {bitmapX, bitmapY};
        map.getImageViewMatrix().mapPoints(p);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p[0], p[1], 0));
    }

    private ViewGroup container(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void openMapShowsTitleSelectsTappedMarkerAndSwitchesZoomLevel() throws Exception {
        // Hall gets a second image, 800 x 400, for zoom level 200; zooming to 3 below is expected
        // to swap it in.
        insert("mapv2", "id", "z1", "mapid", "m1", "zoomlevel", "200", "imageurl", image(800, 400));
        open(new Intent());
        assertEquals("Hall", activity.getSupportActionBar().getTitle().toString());

        // Acme sits at 250/5 = 50 px; a tap near it selects it once the markers have loaded.
        ViewGroup markers = container(R.id.markerscontainer);
        // The tap repeats every round until the container holds exactly one view; (48, 52) is 2 px
        // from Acme on each axis.
        waitFor(() -> {
            tap(48, 52);
            return markers.getChildCount() == 1;
        });
        assertEquals("Acme", ((TextView) markers.getChildAt(0)).getText().toString());
        assertEquals(50f, ((Marker) markers.getChildAt(0).getTag()).x, 0.01f);

        ImageViewTouch map = activity.findViewById(R.id.floorplan);
        map.zoomTo(3f, 100);
        waitFor(() -> ((ImageDrawable) map.getDrawable()).getBitmap().getWidth() == 800);

        // Acme's stand, 250/2.5 = 100 px on the sharper image, is drawn where its marker points.
        ImageDrawable drawn = (ImageDrawable) map.getDrawable();
        // The bitmap point is scaled to the drawable's bounds before the matrix maps it to the
        // screen. Bounds equal to the 800 x 400 bitmap keep it at 100/100; bounds of 400 x 200
        // give 50/50.
        float[] stand = {100f * drawn.getBounds().width() / 800, 100f * drawn.getBounds().height() / 400};
        map.getImageViewMatrix().mapPoints(stand);
        View acme = markers.getChildAt(0);
        // The marker is anchored at its bottom centre, which must fall within 3 px of the stand on
        // screen.
        assertEquals(stand[0], acme.getTranslationX() + acme.getMeasuredWidth() / 2f, 3);
        assertEquals(stand[1], acme.getTranslationY() + acme.getMeasuredHeight(), 3);
    }

    @Test
    public void routeBetweenPickedExhibitorsDrawsShortestPathPinsAndClears() throws Exception {
        // In map units Acme's nearest point is p1, about 70.7 away, and Beta's is p4. From p1 to
        // p4 the route via p2 is 700 + 700 = 1400 and via p3 about 743.3 + 743.3 = 1486.6, so p2
        // is expected.
        insert("indoor_routing_points", "id", "p1", "mapid", "m1", "x", "300", "y", "300");
        insert("indoor_routing_points", "id", "p2", "mapid", "m1", "x", "1000", "y", "300");
        insert("indoor_routing_points", "id", "p3", "mapid", "m1", "x", "1000", "y", "50");
        insert("indoor_routing_points", "id", "p4", "mapid", "m1", "x", "1700", "y", "300");
        insert("indoor_routing_points", "id", "p9", "mapid", "m1", "x", "1000", "y", "950");
        insert("indoor_routing_paths", "id", "r1", "eventid", "e1", "startpointid", "p1", "endpointid", "p2");
        // Stored from p4 to p2 but walked p2 to p4, so paths must work in both directions.
        insert("indoor_routing_paths", "id", "r2", "eventid", "e1", "startpointid", "p4", "endpointid", "p2");
        insert("indoor_routing_paths", "id", "r3", "eventid", "e1", "startpointid", "p1", "endpointid", "p3");
        insert("indoor_routing_paths", "id", "r4", "eventid", "e1", "startpointid", "p3", "endpointid", "p4");
        FloorplanFragment fragment = open(new Intent());
        IndoorRouter router = (IndoorRouter) field(fragment, "router");
        // The graph loads on another thread; waiting keeps the navigate click from running before
        // it exists.
        waitFor(router::isLoaded);

        pick(R.id.from, "x1");
        pick(R.id.to, "x2");
        assertEquals("Acme", ((TextView) activity.findViewById(R.id.start)).getText().toString());
        activity.findViewById(R.id.navigate).performClick();

        PathDrawer drawer = activity.findViewById(R.id.pathdrawer);
        List<String> ids = new ArrayList<>();
        for (Object point : (List<?>) field(drawer, "path")) ids.add(((IndoorRouter.RoutePoint) point).id);
        assertEquals(List.of("x1", "p1", "p2", "p4", "x2"), ids);
        assertEquals(1, container(R.id.routeacontainer).getChildCount());
        assertEquals(1, container(R.id.routebcontainer).getChildCount());

        // Clearing the end must drop the drawn path and both pins.
        activity.findViewById(R.id.clearEnd).performClick();
        assertNull(field(drawer, "path"));
        assertEquals(0, container(R.id.routeacontainer).getChildCount());
        assertEquals(0, container(R.id.routebcontainer).getChildCount());

        // Island's nearest point p9 has no path.
        pick(R.id.to, "x3");
        // The start is not picked again, so Acme must stay chosen after clearEnd.
        activity.findViewById(R.id.navigate).performClick();
        // The dialog comes from work posted to the main looper, which runs here before the latest
        // dialog is read.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The route could not be calculated.", shadowOf(dialog).getMessage().toString());
        assertNull(field(drawer, "path"));
    }

    /**
     * The click must start an activity for result on the EXHIBITOR_PICKER screen. Its reply is
     * faked as RESULT_OK with the exhibitor id under "id".
     */
    private void pick(int button, String exhibitorId) {
        activity.findViewById(button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Navigator.EXHIBITOR_PICKER, picker.getStringExtra(Navigator.EXTRA_SCREEN));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("id", exhibitorId));
    }

    @Test
    public void openForSessionAndGroupsShowsMarkersBadgesAndClearFilter() throws Exception {
        insert("sessions", "id", "s1", "eventid", "e1", "name", "Keynote", "mapid", "m1", "xpos", "250", "ypos", "250");
        insert("launchers", "id", "L1", "eventid", "e1", "moduletypeid", "72", "title", "Floorplan");
        insert("exhibitors", "id", "x4", "eventid", "e1", "mapid", "m2", "name", "Delta", "x1", "100", "y1", "100");
        insert("exhibitors", "id", "x5", "eventid", "e1", "mapid", "m2", "name", "Echo", "x1", "200", "y1", "100");
        // Group g1 holds Beta on Hall plus Delta and Echo on Annex, the two that the badge counts.
        for (String item : new String[]{"x2", "x4", "x5"}) {
            insert("groupitems", "groupid", "g1", "itemid", item, "itemtable", "exhibitor");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("multiplechoice", 0).edit().putString("selecteditems", ",group:g1").commit();
        open(new Intent().putExtra("mapid", "m1").putExtra("sessionid", "s1").putExtra("launcherid", "L1")
                .putExtra("doNotRemoveSelection", true));

        ViewGroup markers = container(R.id.markerscontainer);
        // The session's marker, 250/5 = 50 px, is read without waiting and must come first.
        assertEquals(50f, ((Marker) markers.getChildAt(0).getTag()).x, 0.01f);
        ViewGroup groups = container(R.id.groupcontainer);
        waitFor(() -> hasGroupMarkers(groups));
        View clearFilter = activity.findViewById(R.id.clearFilter);
        assertEquals(View.VISIBLE, clearFilter.getVisibility());

        clearFilter.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An empty string is expected, not a removed key, which would read as the null default.
        assertEquals("", activity.getSharedPreferences("multiplechoice", 0).getString("selecteditems", null));
        assertEquals(0, container(R.id.groupcontainer).getChildCount());
    }

    /** Beta's marker (1750/5 = 350 px) and a badge counting the two members on the linked map. */
    private static boolean hasGroupMarkers(ViewGroup groups) {
        // A plain Marker counts as Beta when its x is within 0.01 of 350; a GroupCountMarker
        // counts as the badge when its text is "2". Both must be seen.
        boolean beta = false, badge = false;
        for (int i = 0; i < groups.getChildCount(); i++) {
            Marker marker = (Marker) groups.getChildAt(i).getTag();
            beta |= !(marker instanceof GroupCountMarker) && Math.abs(marker.x - 350) < 0.01f;
            badge |= marker instanceof GroupCountMarker
                    && "2".equals(((TextView) groups.getChildAt(i)).getText().toString());
        }
        return beta && badge;
    }

    @Test
    public void pausedAndResumedWithinASecondTheReloadedMapStays() throws Exception {
        open(new Intent());
        ImageViewTouch map = activity.findViewById(R.id.floorplan);
        Object shown = map.getDrawable();

        controller.pause().resume();
        // A different ImageDrawable from the one shown before the pause shows that the map was
        // loaded again.
        waitFor(() -> map.getDrawable() instanceof ImageDrawable && map.getDrawable() != shown);
        // Two more seconds let delayed work from the pause run; the image must survive it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(map.getDrawable());
    }

    @Test
    public void groupMarkersOfTheLauncherSelectionStandOnceAtTheirStandsAfterAResume() throws Exception {
        insert("launchers", "id", "L1", "eventid", "e1", "moduletypeid", "72", "title", "Floorplan");
        insert("exhibitors", "id", "x4", "eventid", "e1", "mapid", "m2", "name", "Delta", "x1", "100", "y1", "100");
        for (String item : new String[]{"x2", "x4"}) {
            insert("groupitems", "groupid", "g1", "itemid", item, "itemtable", "exhibitor");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("multiplechoice", 0).edit().putString("selecteditems", ",group:g1").commit();
        open(new Intent().putExtra("mapid", "m1").putExtra("launcherid", "L1").putExtra("doNotRemoveSelection", true));
        ViewGroup groups = container(R.id.groupcontainer);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Before the resume only the kinds are checked: each view is a badge or Beta at 350 px.
        // Delta's own coordinates, 100/5 = 20 px, must not appear on Hall.
        for (int i = 0; i < groups.getChildCount(); i++) {
            Marker marker = (Marker) groups.getChildAt(i).getTag();
            assertTrue(marker instanceof GroupCountMarker || Math.abs(marker.x - 350) < 0.01f);
        }

        controller.pause().resume();
        // Two seconds let the reload after the resume finish. Exactly two views means its markers
        // replaced the old ones rather than adding to them.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Beta's marker and the linked map's badge.
        assertEquals(2, groups.getChildCount());
    }
}
