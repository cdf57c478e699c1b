/*
 * Robolectric tests of the activity feed screen. Each test fills the posts array, starts an
 * EventServer on it and stores the server's base URL for HttpClient. It then opens TCActivity on
 * the feed and checks paging, refresh, sort and filter, likes and live polls. AsyncTask work is
 * diverted into a static queue that flush drains on demand. Likes run on a thread of their own and
 * are polled with await. The static helpers and an instance of this class are reused by
 * PostDetailFragmentTest. Posts must be added before open, and later edits to the array are
 * expected to show on the next reload.
 */
package com.melvovio.app.modules.activityFeed1;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.HttpClient;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app81358135.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import account.CurrentUser;
import database.Database;
import localization.StringResources;
import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityFeedFragmentTest {

    final Context context = RuntimeEnvironment.getApplication();
    EventServer server;
    /**
     * Served by the server as given at start. post() appends here, and tests edit entries in place
     * after open to change what the next load returns.
     */
    final JSONArray posts = new JSONArray();
    /**
     * Static so the static flush can drain it. It is cleared before every test so no queued work
     * carries over between tests.
     */
    static final List<Runnable> background = new ArrayList<>();

    @Before
    public void event() {
        context.getSharedPreferences(EventSession.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(EventSession.KEY_EVENT_ID, "7").commit();
        background.clear();
        // From here on every AsyncTask queues its work instead of running it, so loads finish only
        // when flush runs them.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /** Runs the screen's background work queued so far, as the AsyncTask executor would, then the main looper. */
    static void flush() {
        // Idles first so that main-thread work which queues tasks gets to run. After each task it
        // idles again, because a finished task may post results that queue more tasks. It stops
        // only once the queue is empty.
        shadowOf(getMainLooper()).idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(getMainLooper()).idle();
        }
    }

    @After
    public void stopServer() {
        // server stays null when a test fails before open, so it is stopped only if it was
        // started.
        if (server != null) server.stop();
    }

    static void insert(String table, String... columnsAndValues) {
        ContentValues row = new ContentValues();
        // Arguments alternate column name and value, so an odd count throws when the missing value
        // is read.
        for (int i = 0; i < columnsAndValues.length; i += 2) row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        Database.getDatabase().insert(table, null, row);
    }

    static void signIn(String registrantId) {
        // The screens read this id as the signed-in registrant. Tests call signIn(null) to act as
        // signed out.
        RuntimeEnvironment.getApplication().getSharedPreferences(CurrentUser.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(CurrentUser.KEY_REGISTRANT_ID, registrantId).commit();
    }

    /** Post pN by Ann N Lee (attendee), written N minutes after 10:00, with N likes by other users. */
    JSONObject post(int n, String source) throws Exception {
        JSONArray likes = new JSONArray();
        // n likes, from u0 to u(n-1). Post 1 is liked by u0 alone, and post 30 has 30 likes.
        for (int i = 0; i < n; i++) likes.put("u" + i);
        // The minute equals n, so a higher n is newer. The %02d pattern keeps the field two
        // digits, which holds only while n stays below 60.
        JSONObject post = new JSONObject().put("id", "p" + n).put("eventid", "7").put("topicid", "t1")
                .put("authorid", "a" + n).put("firstname", "Ann" + n).put("name", "Lee").put("source", source)
                .put("text", "Post " + n).put("time", String.format("2026-12-16 10:%02d:00", n)).put("likes", likes);
        posts.put(post);
        return post;
    }

    /** Starts the server stand-in with the posts and the registrants, then the screen as the program does. */
    TCActivity open(String screen, Intent extras) throws Exception {
        // Registrants r1 and u0 match the signed-in user and the first liker of every post.
        JSONArray registrants = new JSONArray()
                .put(new JSONObject().put("id", "r1").put("firstname", "Ada").put("name", "Lovelace").put("imageurl", ""))
                .put(new JSONObject().put("id", "u0").put("firstname", "Alan").put("name", "Turing"));
        // Started with port 0, then asked for its base URL. That URL is written to HttpClient's
        // preference so the screen's requests reach this server.
        server = EventServer.start(0, new JSONObject().put("posts", posts).put("registrants", registrants));
        context.getSharedPreferences(HttpClient.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(HttpClient.KEY_BASE_URL, server.getBaseUrl()).commit();
        // The screen is opened through TCActivity with the intent from Navigator.intentFor. flush
        // then lets the first load finish before the activity is returned.
        TCActivity activity = Robolectric.buildActivity(TCActivity.class,
                Navigator.intentFor(context, extras, screen, "Feed")).setup().get();
        flush();
        return activity;
    }

    TCActivity openFeed() throws Exception {
        // Feed of topic t1, which is the topic every post() gets.
        return open(Navigator.ACTIVITY_FEED, new Intent().putExtra("id", "t1"));
    }

    /** The feed row at {@code position}, bound by the screen's adapter. */
    static View row(TCActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_posts);
        // Creates and binds a fresh holder instead of reading laid-out children, so any adapter
        // position can be checked whether it is on screen or not.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Waits for the like, which the screens start on a thread of their own, to come back to the main thread. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 seconds. Between tries it idles the main looper
        // so results posted from the worker thread get applied. The final assert fails the test on
        // timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static ActivityFeedFragment feed(TCActivity activity) {
        return (ActivityFeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    static int count(TCActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.rv_posts)).getAdapter().getItemCount();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void drag(View view, float fromY, float toY) {
        // Synthesises a vertical drag at the view's horizontal centre: down, then 20 moves 10 ms
        // apart, evenly spaced from fromY to toY, then up at 220 ms. flush then runs any loads the
        // scroll started.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, toY, 0));
        flush();
    }

    @Test
    public void openShowsTheUsersHeaderAndPagesThePostsOnScrollAndRefresh() throws Exception {
        signIn("r1");
        // Posts 1 to 29 are attendee posts and post 30 is the newest and the only speaker post.
        // The facebook post 31 is left out of the counts below.
        for (int n = 1; n <= 30; n++) post(n, n == 30 ? "speaker" : "attendee");
        post(31, "facebook");
        TCActivity activity = openFeed();

        // The compose header shows the initials of registrant r1's two names.
        assertEquals("AL", text(activity.findViewById(R.id.view_add_post), R.id.tv_initial));
        // The first page holds 25 of the 30 shown posts, newest first. Row 0 is post 30, with its
        // 30 likes and no replies.
        assertEquals(25, count(activity));
        View first = row(activity, 0);
        assertEquals("Ann30 Lee", text(first, R.id.tv_name));
        assertEquals("Post 30", text(first, R.id.tv_post_text));
        assertEquals("30", text(first, R.id.tv_like));
        assertEquals("0", text(first, R.id.tv_reply));
        // The post-type icon is visible on the speaker row and gone on attendee row 1.
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_profile_post_type).getVisibility());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.iv_profile_post_type).getVisibility());

        View scroller = activity.findViewById(R.id.scroller);
        // Dragging far past the top scrolls to the end and loads the second page: 25 + 5 = 30,
        // with the oldest post, post 1, last.
        drag(scroller, scroller.getHeight() - 10, -40000);
        assertEquals(30, count(activity));
        assertEquals("Post 1", text(row(activity, 29), R.id.tv_post_text));

        // Index 29 is post 30 in the served array. Refresh must drop the paged rows back to the
        // first 25 and show the edited text.
        posts.getJSONObject(29).put("text", "Edited");
        feed(activity).onRefresh();
        flush();
        assertEquals(25, count(activity));
        assertEquals("Edited", text(row(activity, 0), R.id.tv_post_text));
        assertEquals(View.GONE, activity.findViewById(R.id.view_no_content).getVisibility());
    }

    @Test
    public void anEmptyFeedOrAFailedReloadShowsTheNoContentText() throws Exception {
        // No posts are served, so the empty view must show the localized no-content text.
        TCActivity activity = openFeed();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_no_content).getVisibility());
        assertEquals(StringResources.getString("activityfeed_label_no_content_yet"),
                text(activity.findViewById(R.id.view_no_content), R.id.no_content_text));

        post(1, "attendee");
        feed(activity).onRefresh();
        flush();
        assertEquals(1, count(activity));
        // With the server stopped the reload fails. The list is then expected to be emptied, not
        // to keep the one old post.
        server.stop();
        feed(activity).onRefresh();
        flush();
        assertEquals(0, count(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_no_content).getVisibility());
    }

    @Test
    public void sortAndSourceFilterReloadTheListFromTheServer() throws Exception {
        // Two feed posts and two social ones. The list is expected to hold only posts 1 and 3,
        // newest first, so post 3 leads.
        post(1, "attendee");
        post(3, "organizer");
        post(2, "twitter");
        post(4, "facebook");
        TCActivity activity = openFeed();
        assertEquals("Post 3", text(row(activity, 0), R.id.tv_post_text));
        assertEquals(2, count(activity));

        // Index 0 is post 1. With four likes it is expected to move ahead of post 3, which has
        // three, once sort entry 1 is chosen.
        posts.getJSONObject(0).put("likes", new JSONArray("[\"u1\",\"u2\",\"u3\",\"u4\"]"));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(1));
        // Menu item 1 opens a choice dialog. Clicking its entry at index 1 must reload the list,
        // and flush runs that reload.
        shadowOf(activity).clickMenuItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        flush();
        assertEquals("Post 1", text(row(activity, 0), R.id.tv_post_text));

        shadowOf(activity).clickMenuItem(2);
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(getMainLooper()).idle();
        // Entries 0 and 3 are checked and confirmed. The reload must leave posts 1 and 2. The sort
        // chosen above still applies, so post 1 with four likes comes before post 2 with two.
        shadowOf(filter).clickOnItem(0);
        shadowOf(filter).clickOnItem(3);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        flush();
        assertEquals(2, count(activity));
        assertEquals("Post 1", text(row(activity, 0), R.id.tv_post_text));
        assertEquals("Post 2", text(row(activity, 1), R.id.tv_post_text));
    }

    @Test
    public void likeTogglesOnTheServerAndOfflineOrSignedOutShowsTheMessageOrLogin() throws Exception {
        signIn("r1");
        post(1, "attendee");
        TCActivity activity = openFeed();

        // Post 1 starts with u0's like. r1's like must raise the count to 2, show the icon at full
        // opacity and append r1 to the server's array.
        row(activity, 0).findViewById(R.id.view_like).performClick();
        await(() -> "2".equals(text(row(activity, 0), R.id.tv_like)));
        assertEquals("2", text(row(activity, 0), R.id.tv_like));
        assertEquals(1f, row(activity, 0).findViewById(R.id.iv_like).getAlpha(), 0);
        assertEquals("[\"u0\",\"r1\"]", posts.getJSONObject(0).getJSONArray("likes").toString());

        // A second click unlikes: the count goes back to 1 and the icon dims to 0.2.
        row(activity, 0).findViewById(R.id.view_like).performClick();
        await(() -> "1".equals(text(row(activity, 0), R.id.tv_like)));
        assertEquals(0.2f, row(activity, 0).findViewById(R.id.iv_like).getAlpha(), 0.001);
        assertEquals(1, posts.getJSONObject(0).getJSONArray("likes").length());

        // When signed out, a like click opens the login screen instead of sending.
        signIn(null);
        row(activity, 0).findViewById(R.id.view_like).performClick();
        assertEquals(Navigator.LOGIN, shadowOf(activity).getNextStartedActivity().getStringExtra(Navigator.EXTRA_SCREEN));

        // With no active network the no-internet toast is expected, even though no one is signed
        // in at this point.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(activity, 0).findViewById(R.id.view_like).performClick();
        assertEquals(StringResources.getString("checkin_label_no_internet"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void livePollsOfTheGeneralFeedShowOnlyWhileOpen() throws Exception {
        // Launcher l1 gives the event its polls. Each of these polls fails one condition: v2's
        // window has ended, v3 is not flagged for the feed, and v4's times use a T separator.
        insert("launchers", "id", "l1", "eventid", "7", "moduletypeid", "105");
        insert("votingpolls", "id", "v2", "eventid", "7", "title", "Closed", "showinactivityfeed", "1",
                "isactive", "1", "starttime", "2000-01-01 00:00:00", "endtime", "2001-01-01 00:00:00");
        insert("votingpolls", "id", "v3", "eventid", "7", "title", "Not in feed", "showinactivityfeed", "0",
                "isactive", "1", "starttime", "", "endtime", "");
        insert("votingpolls", "id", "v4", "eventid", "7", "title", "Unreadable window", "showinactivityfeed", "1",
                "isactive", "1", "starttime", "2000-01-01T00:00:00", "endtime", "2999-01-01T00:00:00");
        post(1, "attendee");
        // Opened without an id extra, the general feed this test is about.
        TCActivity activity = open(Navigator.ACTIVITY_FEED, new Intent());

        RecyclerView polls = activity.findViewById(R.id.recycle_view_poll);
        assertEquals(View.GONE, polls.getVisibility());
        // A poll inserted after open is expected to appear only after refresh reloads the polls.
        insert("votingpolls", "id", "v1", "eventid", "7", "title", "Open now", "showinactivityfeed", "1",
                "isactive", "1", "starttime", "2000-01-01 00:00:00", "endtime", "2999-01-01 00:00:00");
        feed(activity).onRefresh();
        flush();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_poll_vote).getVisibility());
        assertEquals(View.VISIBLE, polls.getVisibility());
        assertEquals(1, polls.getAdapter().getItemCount());
        RecyclerView.ViewHolder holder = polls.getAdapter().createViewHolder(polls, 0);
        polls.getAdapter().bindViewHolder(holder, 0);
        // Each poll row is a bare TextView holding the poll title.
        assertEquals("Open now", ((TextView) holder.itemView).getText().toString());
    }
}
