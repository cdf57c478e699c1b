/*
 * Hosts every screen in one activity. onCreate reads a screen id and a title from the intent. With
 * a screen id it builds that screen's fragment by reflection; with none it shows the current
 * event's launcher rows as tabs, each opening its module's screen. Fragments always go into
 * contentbox1, and Back, activity results and permission results are forwarded to whichever
 * fragment is there now. A screen id is a class name that showScreen instantiates with its
 * no-argument constructor.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PostData;
import com.melvovio.app81358135.R;

import app.tabs.TextTabItem;
import database.Database;

/**
 * The app's one activity. Started with a screen id (see Navigator) it shows that screen's fragment in contentbox1
 * with the intent's extras as arguments; started with none it shows one tab per launcher of the current event whose
 * module this code holds.
 */
public class TCActivity extends AppCompatActivity {

    /** Module type id of a launcher row to the screen that shows it. */
    private static String screenOfModule(String moduleTypeId) {
        // These ids must match the IN list of the query in showLaunchers; a new module needs
        // adding to both.
        if ("103".equals(moduleTypeId)) return Navigator.ACTIVITY_FEED;
        if ("104".equals(moduleTypeId)) return Navigator.LEADERBOARD;
        if ("72".equals(moduleTypeId)) return Navigator.FLOORPLAN;
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tc);
        String screen = getIntent().getStringExtra(Navigator.EXTRA_SCREEN);
        String title = getIntent().getStringExtra(Navigator.EXTRA_TITLE);
        if (title != null) getSupportActionBar().setTitle(title);
        if (screen == null) {
            showLaunchers();
        } else if (savedInstanceState == null) {
            showScreen(screen, getIntent().getExtras());
        }
    }

    private void showLaunchers() {
        LinearLayout tabs = findViewById(R.id.tabs);
        // The event id is passed as a bind argument; String.valueOf keeps it text whatever
        // getEventId returns.
        for (final PostData row : Database.query("SELECT * FROM launchers WHERE eventid = ? AND moduletypeid IN "
                + "('103', '104', '72')", String.valueOf(EventSession.getInstance().getEventId()))) {
            TextTabItem tab = new TextTabItem(this, row.get("title"));
            tab.setOnClickListener(v -> {
                // Each click builds fresh arguments from the row, so a tab always opens a new
                // instance of its screen in place of what contentbox1 showed.
                Bundle args = new Bundle();
                args.putString("launcherid", row.get("id"));
                args.putString("eventid", row.get("eventid"));
                args.putString(Navigator.EXTRA_TITLE, row.get("title"));
                getSupportActionBar().setTitle(row.get("title"));
                showScreen(screenOfModule(row.get("moduletypeid")), args);
            });
            tabs.addView(tab);
        }
    }

    /** Shows the fragment of {@code screen} in contentbox1; a screen this code does not hold shows its title only. */
    public void showScreen(String screen, Bundle args) {
        Fragment fragment;
        try {
            // An unknown class name, a constructor that fails or cannot be reached, or a class
            // that is not a Fragment all end in the return below. The old fragment stays, and the
            // title set in onCreate is all that changes.
            fragment = (Fragment) Class.forName(screen).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return;
        }
        fragment.setArguments(args);
        // commitNow applies the replacement at once, so current() returns the new fragment as soon
        // as showScreen returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, fragment).commitNow();
    }

    private Fragment current() {
        return getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = current();
        // Only a BaseFragment can consume Back; any other fragment, or a false answer, falls
        // through to the activity's default.
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = current();
        // The fragment shown now gets the result with the original request code.
        if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = current();
        // Permission results go the same way, to the fragment currently in contentbox1.
        if (fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
