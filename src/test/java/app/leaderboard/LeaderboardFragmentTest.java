/*
 * Robolectric tests of the leaderboard screen in TCActivity, loaded from a local EventServer
 * seeded with ranked registrants. open fills the server, points the app's HttpClient at it and
 * runs AsyncTasks inline, so each load finishes within the looper idle that follows a start, drag
 * or refresh. Rows are read by binding a fresh view holder from the list's adapter, which also
 * reaches positions not on screen. Sign-in state is written to shared preferences before or after
 * opening, and the screen acts on it when a row is tapped.
 */
package app.leaderboard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.HttpClient;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app81358135.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import account.CurrentUser;
import localization.StringResources;
import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private EventServer server;

    /** The server stand-in with {@code count} registrants: rN has 1000 - 10 N points, so it ranks Nth. */
    private TCActivity open(int count) throws Exception {
        JSONArray registrants = new JSONArray();
        // Registrants are added in reverse, r<count> first, so the ranks shown come from points
        // rather than order: with count 10, r1 has 990 points and r10 has 900; the empty imageurl
        // makes initials show.
        for (int n = count; n >= 1; n--) {
            registrants.put(new JSONObject().put("id", "r" + n).put("firstname", "Ann" + n).put("name", "Lee")
                    .put("imageurl", "").put("points", 1000 - 10 * n));
        }
        server = EventServer.start(0, new JSONObject().put("registrants", registrants));
        context.getSharedPreferences(HttpClient.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(HttpClient.KEY_BASE_URL, server.getBaseUrl()).commit();
        // AsyncTasks run on the calling thread, so each page request completes before the next
        // looper idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = Navigator.intentFor(context, new Intent(), Navigator.LEADERBOARD, "Ranking");
        TCActivity activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private static void signIn(String registrantId, String loginSetting) {
        // A null registrant id reaches putString, which removes the key and leaves no one signed
        // in.
        RuntimeEnvironment.getApplication().getSharedPreferences(CurrentUser.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(CurrentUser.KEY_REGISTRANT_ID, registrantId)
                .putString(CurrentUser.KEY_LOGIN_SETTING, loginSetting).commit();
    }

    /** The list row at {@code position}, bound by the screen's adapter. */
    private static View row(TCActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_leader);
        // A new holder of view type 0 bound at position, whatever the RecyclerView itself has laid
        // out.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static LeaderboardFragment fragment(TCActivity activity) {
        return (LeaderboardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(TCActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Twenty moves 10 ms apart from fromY to toY, then a lift at 220 ms; a target of -4000
        // lies far above the list, so the drag carries it to its end.
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, toY, 0));
        // Runs the scroll's follow-up work on the main looper, including any page load it starts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void openShowsThePodiumTheListAndTheSignedInUsersRow() throws Exception {
        // r6 is signed in and ranks sixth.
        signIn("r6", "");
        TCActivity activity = open(10);

        assertEquals("Ann1 Lee", text(activity, R.id.tv_name1));
        assertEquals("990pt", text(activity, R.id.tv_point1));
        assertEquals("AL", text(activity, R.id.tv_profile_initial1));
        assertEquals("Ann3 Lee", text(activity, R.id.tv_name3));
        RecyclerView list = activity.findViewById(R.id.rv_leader);
        // Ranks 1 to 3 sit on the podium, so 10 registrants leave 7 rows, ranks 4 to 10; row 0 is
        // r4 with 1000 - 40 = 960 points.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("4", text(row(activity, 0), R.id.tv_rank));
        assertEquals("960", text(row(activity, 0), R.id.tv_points));
        // Row 2 is rank 6, the signed-in r6, and takes premiumCellBgColor; other rows, such as row
        // 1, stay white.
        assertEquals(StringResources.getColor("premiumCellBgColor"),
                ((ColorDrawable) row(activity, 2).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row(activity, 1).getBackground()).getColor());
        assertEquals(View.GONE, activity.findViewById(R.id.view_empty).getVisibility());
    }

    @Test
    public void threeEntriesOrFewerShowTheEmptyState() throws Exception {
        // All three registrants fit on the podium, so the list is empty and the instruction text
        // shows.
        TCActivity activity = open(3);

        assertEquals("Ann2 Lee", text(activity, R.id.tv_name2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_empty).getVisibility());
        assertEquals(StringResources.getString("leaderboard_label_instruction_text"), text(activity, R.id.tv_message));
    }

    @Test
    public void scrollingToTheEndAndPullingToRefreshLoadThePagesAtTheComputedOffsets() throws Exception {
        TCActivity activity = open(47);
        RecyclerView list = activity.findViewById(R.id.rv_leader);
        assertEquals("4", text(row(activity, 0), R.id.tv_rank));

        // After a drag to the end of 47 registrants the list holds 19 rows, ranks 29 to 47.
        drag(list, list.getHeight() - 10, -4000);
        assertEquals(19, list.getAdapter().getItemCount());
        assertEquals("29", text(row(activity, 0), R.id.tv_rank));

        // The page past rank 47 is empty: the list keeps ranks 29-47.
        drag(list, list.getHeight() - 10, -4000);
        assertEquals(19, list.getAdapter().getItemCount());
        assertEquals("47", text(row(activity, 18), R.id.tv_rank));
        assertEquals(View.GONE, activity.findViewById(R.id.view_empty).getVisibility());

        // A pull ends in the layout's spinner animation, which calls the screen's OnRefreshListener; Robolectric
        // does not run that animation, so the listener is called as the layout calls it.
        fragment(activity).onRefresh();
        shadowOf(getMainLooper()).idle();
        // After the refresh row 0 is rank 5 and row 24 is rank 29, so the reloaded list runs
        // unbroken from rank 5 through rank 29.
        assertEquals("5", text(row(activity, 0), R.id.tv_rank));
        assertEquals("29", text(row(activity, 24), R.id.tv_rank));
    }

    @Test
    public void aPageLoadedAfterTheViewReturnsFromTheBackStackFillsTheList() throws Exception {
        TCActivity activity = open(10);
        // Replacing the screen and popping it back destroys and recreates its view; the refresh
        // afterwards must fill the new RecyclerView.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentbox1, new Fragment()).addToBackStack(null).commit();
        shadowOf(getMainLooper()).idle();
        activity.getSupportFragmentManager().popBackStack();
        shadowOf(getMainLooper()).idle();

        fragment(activity).onRefresh();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rv_leader);
        assertNotNull(list.getAdapter());
        assertEquals("4", text(row(activity, 0), R.id.tv_rank));
    }

    @Test
    public void tappingAPodiumCardOrARowOpensTheAttendeeUnlessSignInIsRequired() throws Exception {
        // No registrant and loginenabled set: a tap on a podium card starts nothing.
        signIn(null, "loginenabled");
        TCActivity activity = open(10);
        activity.findViewById(R.id.tv_profile_initial1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Signing in after the screen opened is enough: podium card 2 opens DETAIL for r2, and
        // list row 1, rank 5, opens r5.
        signIn("r9", "loginenabled");
        activity.findViewById(R.id.tv_profile_initial2).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigator.DETAIL, detail.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("r2", detail.getStringExtra("id"));
        row(activity, 1).performClick();
        assertEquals("r5", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void infoOpensTheInfoScreen() throws Exception {
        TCActivity activity = open(10);

        // Menu item 77 starts INFO for a result.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(77));
        shadowOf(activity).clickMenuItem(77);

        Intent info = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Navigator.INFO, info.getStringExtra(Navigator.EXTRA_SCREEN));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void offlineTheConnectionToastShowsOnce() throws Exception {
        TCActivity activity = open(60);
        // The network goes away after the first load, so both drags run with no active connection;
        // setActiveNetworkInfo is deprecated, hence the suppression.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RecyclerView list = activity.findViewById(R.id.rv_leader);

        drag(list, list.getHeight() - 10, -4000);
        drag(list, list.getHeight() - 10, -4000);

        // Row 0 is rank 54 after the two drags, and the connection toast counted once, not once
        // per drag.
        assertEquals("54", text(row(activity, 0), R.id.tv_rank));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(StringResources.getString("general_alert_message_please_check_your_connection"),
                ShadowToast.getTextOfLatestToast());
    }
}
