/*
 * Robolectric tests of TCActivity. The first test seeds launcher rows and an event id, then builds
 * the activity. It checks the tab strip, the fragment placed in contentbox1 and the action bar
 * title after tab clicks. The second test checks that Navigator.open starts TCActivity with the
 * screen key and the caller's extras, and that an activity built from that intent takes the given
 * title. The event id is committed to preferences before the activity is built, and the test
 * expects launchers of other events to be left out.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app81358135.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.melvovio.app.views.imageviewtouch.ImageViewTouch;

import app.leaderboard.LeaderboardFragment;
import app.tabs.TextTabItem;
import database.Database;
import floorplan.FloorplanFragment;
import floorplan.FloorplanFragmentTest;

@RunWith(RobolectricTestRunner.class)
public class TCActivityTest {

    /**
     * Writes one row straight into the launchers table. The activity builds its tabs from these
     * rows, so they must be in place before setup.
     */
    private static void launcher(String id, String eventId, String module, String title) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("eventid", eventId);
        row.put("moduletypeid", module);
        row.put("title", title);
        Database.getDatabase().insert("launchers", null, row);
    }

    @Test
    public void launchShowsOneTabPerLauncherOfAHeldModule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(EventSession.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(EventSession.KEY_EVENT_ID, "e1").commit();
        // Five launchers, but the test expects tabs only for 1, 3 and 5, in insert order. Launcher
        // 4 belongs to event e2, and launcher 2, with module 61, is expected to get no tab.
        launcher("1", "e1", "103", "Feed");
        launcher("2", "e1", "61", "Questions");
        launcher("3", "e1", "104", "Ranking");
        launcher("4", "e2", "72", "Other event map");
        launcher("5", "e1", "72", "Map");

        TCActivity activity = Robolectric.buildActivity(TCActivity.class).setup().get();

        LinearLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getChildCount());
        String[] titles = {"Feed", "Ranking", "Map"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextTabItem) tabs.getChildAt(i)).getTextView().getText().toString());
        }

        // Clicking the second tab must put a LeaderboardFragment into contentbox1. Its launcherid
        // argument must be that launcher's id, and the action bar title must change to the tab's
        // title.
        tabs.getChildAt(1).performClick();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        assertTrue(shown instanceof LeaderboardFragment);
        assertEquals("3", shown.getArguments().getString("launcherid"));
        assertEquals("Ranking", activity.getSupportActionBar().getTitle().toString());

        // The map row is inserted only after setup, so the floorplan fragment must read it when
        // its tab is clicked. The image helper gives a 400x200 picture, while width and height
        // give the plan its own size.
        FloorplanFragmentTest.insert("map", "id", "m1", "parentId", "0", "eventid", "e1", "title", "Hall",
                "imageurl", FloorplanFragmentTest.image(400, 200), "width", "2000", "height", "1000");
        tabs.getChildAt(2).performClick();
        FloorplanFragment map = (FloorplanFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contentbox1);
        assertEquals("m1", FloorplanFragmentTest.field(map, "mapId"));
        ImageViewTouch view = activity.findViewById(R.id.floorplan);
        // The drawable arrives asynchronously, so the test polls until the ImageViewTouch has one
        // instead of asserting at once.
        FloorplanFragmentTest.waitFor(() -> view.getDrawable() != null);
        assertEquals("Map", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void navigatorOpensTheScreenInTCActivityWithTitleAndExtras() {
        TCActivity caller = Robolectric.buildActivity(TCActivity.class).setup().get();
        Intent extras = new Intent().putExtra("id", "s7");

        // Navigator.open is expected to fire an intent naming TCActivity, with the screen key
        // under EXTRA_SCREEN and the caller's extras such as id copied across.
        Navigator.open(caller, extras, Navigator.INFO, "Event info");

        Intent started = shadowOf(caller).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(TCActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Navigator.INFO, started.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("s7", started.getStringExtra("id"));
        // Building a second activity from the captured intent checks the receiving side: the title
        // passed to open must become its action bar title.
        TCActivity opened = Robolectric.buildActivity(TCActivity.class, started).setup().get();
        assertEquals("Event info", opened.getSupportActionBar().getTitle().toString());
    }
}
