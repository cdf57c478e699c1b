/*
 * Robolectric tests of the post detail screen and how it links back to the feed. They are built on
 * an ActivityFeedFragmentTest instance, which supplies the server, the posts array and the
 * AsyncTask queue. That instance's @Before and @After are called by hand here, because JUnit runs
 * only this class's own. Each test shapes post p1, opens the detail or the feed through
 * TCActivity, and checks what is shown and how comments page. It also checks that likes come back
 * through the activity result, and which intents reply, share, report, the picture and text spans
 * start.
 */
package com.melvovio.app.modules.activityFeed1;

import static com.melvovio.app.modules.activityFeed1.ActivityFeedFragmentTest.await;
import static com.melvovio.app.modules.activityFeed1.ActivityFeedFragmentTest.count;
import static com.melvovio.app.modules.activityFeed1.ActivityFeedFragmentTest.drag;
import static com.melvovio.app.modules.activityFeed1.ActivityFeedFragmentTest.flush;
import static com.melvovio.app.modules.activityFeed1.ActivityFeedFragmentTest.row;
import static com.melvovio.app.modules.activityFeed1.ActivityFeedFragmentTest.signIn;
import static com.melvovio.app.modules.activityFeed1.ActivityFeedFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app81358135.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import localization.StringResources;

@RunWith(RobolectricTestRunner.class)
public class PostDetailFragmentTest {

    /**
     * Used as an instance because posts and server are instance fields of that class.
     */
    private final ActivityFeedFragmentTest feed = new ActivityFeedFragmentTest();

    @Before
    public void event() {
        feed.event();
        // Every test here acts as r1.
        signIn("r1");
    }

    @After
    public void stopServer() {
        feed.stopServer();
    }

    /** Post p1 with {@code comments} comments, liked by u1, u2 and u0 (Alan Turing, the last). */
    private JSONObject post(int comments) throws Exception {
        // Post 1 starts with three likes, the last by u0, who is also the mention. Its text holds
        // a hashtag, two link forms and a mention, so tap can reach each kind of span.
        JSONObject post = feed.post(1, "attendee").put("likes", new JSONArray("[\"u1\",\"u2\",\"u0\"]"))
                .put("location", "Hall A & B").put("text", "Hi #expo, see www.example.org or https://example.com @Alan_Turing")
                .put("type", "picture").put("image", "http://127.0.0.1:1/p.png")
                .put("mentions", new JSONArray().put(new JSONObject().put("id", "u0").put("firstname", "Alan").put("name", "Turing")));
        JSONArray list = new JSONArray();
        // Comment ids c1 and up let report requests be matched by comment id.
        for (int i = 1; i <= comments; i++) {
            list.put(new JSONObject().put("id", "c" + i).put("firstname", "Bo" + i).put("name", "Ek").put("text", "Comment " + i)
                    .put("time", "2026-12-16 11:00:00"));
        }
        return post.put("comments", list);
    }

    private TCActivity openDetail() throws Exception {
        return feed.open(Navigator.POST_DETAIL, new Intent().putExtra("KEY_EXTRA_DATA", "p1").putExtra("shareEnabled", true));
    }

    private static void tap(TCActivity activity, String part) {
        TextView text = activity.findViewById(R.id.tv_post_text);
        Spanned spanned = (Spanned) text.getText();
        // Fires the ClickableSpan covering the first character of part in the rendered text. If
        // part is missing, indexOf gives -1, no span is found and the test fails.
        int at = spanned.toString().indexOf(part);
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(text);
    }

    @Test
    public void openShowsThePostAndPagesItsComments() throws Exception {
        post(15);
        TCActivity activity = openDetail();

        assertEquals("Ann1 Lee", text(activity.getWindow().getDecorView(), R.id.tv_name));
        assertEquals("Hall A & B", text(activity.getWindow().getDecorView(), R.id.tv_location));
        // 3 likes and 15 comments. The like summary must name u0 and count the other two likers.
        assertEquals("3", text(activity.getWindow().getDecorView(), R.id.tv_like));
        assertEquals("15", text(activity.getWindow().getDecorView(), R.id.tv_reply));
        assertEquals("Alan Turing " + StringResources.getString("activityfeed_label_and") + " 2 "
                + StringResources.getString("activityfeed_label_others"), text(activity.getWindow().getDecorView(), R.id.tv_like_detail));
        RecyclerView comments = activity.findViewById(R.id.rv_comments);
        // Comments page in tens: 10 at first, then the drag loads the remaining 5.
        assertEquals(10, comments.getAdapter().getItemCount());

        drag(comments, comments.getHeight() - 10, -4000);
        assertEquals(15, comments.getAdapter().getItemCount());
        RecyclerView.ViewHolder holder = comments.getAdapter().createViewHolder(comments, 0);
        comments.getAdapter().bindViewHolder(holder, 14);
        assertEquals("Comment 15", text(holder.itemView, R.id.tv_comment));
    }

    @Test
    public void aLikeOnTheDetailIsHandedBackToTheFeedRow() throws Exception {
        post(0);
        TCActivity feedActivity = feed.openFeed();
        // Tapping the feed row starts the detail screen for a result. That captured intent is then
        // used to build the detail activity.
        row(feedActivity, 0).performClick();
        Intent detailIntent = shadowOf(feedActivity).getNextStartedActivityForResult().intent;
        assertEquals(Navigator.POST_DETAIL, detailIntent.getStringExtra(Navigator.EXTRA_SCREEN));

        TCActivity activity = org.robolectric.Robolectric.buildActivity(TCActivity.class, detailIntent).setup().get();
        flush();
        activity.findViewById(R.id.view_like).performClick();
        // Post 1 starts with three likes, so r1's like makes 4. The summary must then lead with r1
        // and count the three others.
        await(() -> "4".equals(text(activity.getWindow().getDecorView(), R.id.tv_like)));
        assertEquals("Ada Lovelace " + StringResources.getString("activityfeed_label_and") + " 3 "
                + StringResources.getString("activityfeed_label_others"), text(activity.getWindow().getDecorView(), R.id.tv_like_detail));
        // Back sets a KEY_UPDATE_POST result. Delivering it to the feed must update that row's
        // count and icon without a reload.
        activity.onBackPressed();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("KEY_UPDATE_POST", result.getStringExtra("type"));
        shadowOf(feedActivity).receiveResult(detailIntent, Activity.RESULT_OK, result);
        assertEquals("4", text(row(feedActivity, 0), R.id.tv_like));
        assertEquals(1f, row(feedActivity, 0).findViewById(R.id.iv_like).getAlpha(), 0);
    }

    @Test
    public void replyShareReportPictureAndTextTapsStartTheirScreensWithThePostsData() throws Exception {
        post(1);
        TCActivity activity = openDetail();

        activity.findViewById(R.id.view_reply).performClick();
        Intent reply = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Navigator.COMMENTS, reply.getStringExtra(Navigator.EXTRA_SCREEN));
        // Reply opens the comments screen with KEY_SCREEN_TYPE 1 for p1. The success result handed
        // back adds one comment, so both the count and the list go from 1 to 2.
        assertEquals(1, reply.getIntExtra("KEY_SCREEN_TYPE", 0));
        assertEquals("p1", reply.getStringExtra("KEY_EXTRA_DATA"));
        shadowOf(activity).receiveResult(reply, Activity.RESULT_OK, new Intent().putExtra("type", "KEY_COMMENT_SUCCESS")
                .putExtra("KEY_EXTRA_DATA", "{\"FirstName\":\"Cy\",\"name\":\"Ng\",\"PostText\":\"Mine\"}"));
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.tv_reply));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_comments)).getAdapter().getItemCount());


        // The share text must be built from the server's base URL, event 7 and the post id, inside
        // a chooser's EXTRA_INTENT.
        activity.findViewById(R.id.ll_share).performClick();
        flush();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(feed.server.getBaseUrl() + "activityfeed2/event/7/post/p1", share.getStringExtra(Intent.EXTRA_TEXT));

        // Reporting the post, then comment c1, each confirmed in a dialog, must add server reports
        // in that order: one with postid, then one with commentid.
        activity.findViewById(R.id.iv_report_abuse_post).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        flush();
        assertEquals("p1", feed.server.data.getJSONArray("reports").getJSONObject(0).getString("postid"));
        assertEquals(StringResources.getString("activityfeed_message_report_sent"),
                text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
        RecyclerView comments = activity.findViewById(R.id.rv_comments);
        RecyclerView.ViewHolder holder = comments.getAdapter().createViewHolder(comments, 0);
        comments.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.image_view_show_report_dialog_comments).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        flush();
        assertEquals("c1", feed.server.data.getJSONArray("reports").getJSONObject(1).getString("commentid"));

        // Tapping the picture opens the PROFILE screen with the post's image URL.
        activity.findViewById(R.id.iv_post_image).performClick();
        Intent picture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Navigator.PROFILE, picture.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("http://127.0.0.1:1/p.png", picture.getStringExtra("KEY_IMAGE_URL"));

        // Each span kind starts its own intent. The hashtag opens the feed fragment with the tag
        // minus its #. The full URL gives an intent whose data is that URL. The bare link gives a
        // chooser carrying its text. The mention opens the detail screen for u0.
        tap(activity, "#expo");
        Intent hashtag = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivityFeedFragment.class.getName(), hashtag.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("expo", hashtag.getStringExtra("KEY_EXTRA_DATA"));
        tap(activity, "https://");
        assertEquals("https://example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(activity, "www.");
        assertEquals("www.example.org", shadowOf(activity).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        tap(activity, "@Alan");
        Intent mention = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigator.DETAIL, mention.getStringExtra(Navigator.EXTRA_SCREEN));
        assertEquals("u0", mention.getStringExtra("id"));
    }

    @Test
    public void composingAddsTheNewPostFirstAndAHashtagFeedShowsThatTagOnly() throws Exception {
        post(0);
        // Posts 1 and 2 are served at open. Post 3 is added only just before the compose result,
        // so it is new to the list.
        feed.post(2, "speaker");
        TCActivity activity = feed.openFeed();

        activity.findViewById(R.id.tv_post).performClick();
        Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Compose is started with KEY_SCREEN_TYPE 2 and the feed's topic id.
        assertEquals(2, compose.getIntExtra("KEY_SCREEN_TYPE", 0));
        assertEquals("t1", compose.getStringExtra("KEY_EXTRA_DATA"));
        feed.post(3, "attendee").put("text", "New #expo");
        // A KEY_POST_SUCCESS result with p3 must make the feed fetch that post on its own thread
        // and insert it first, which is why await is used rather than flush.
        shadowOf(activity).receiveResult(compose, Activity.RESULT_OK,
                new Intent().putExtra("type", "KEY_POST_SUCCESS").putExtra("KEY_EXTRA_DATA", "p3"));
        await(() -> count(activity) == 3);
        assertEquals("New #expo", text(row(activity, 0), R.id.tv_post_text));

        // A feed opened with KEY_SOURCE_HASHTAG and the tag is expected to list only the two posts
        // whose text holds #expo, p1 and p3.
        TCActivity tagFeed = org.robolectric.Robolectric.buildActivity(TCActivity.class, Navigator.intentFor(feed.context,
                new Intent().putExtra("type", "KEY_SOURCE_HASHTAG").putExtra("KEY_EXTRA_DATA", "expo"),
                ActivityFeedFragment.class.getName(), "#expo")).setup().get();
        flush();
        assertEquals(2, count(tagFeed));

        // With the server stopped, fetching p4 fails. The loop gives the worker thread about 500
        // ms (25 x 20 ms), and the list must stay at 3.
        feed.server.stop();
        shadowOf(activity).receiveResult(compose, Activity.RESULT_OK,
                new Intent().putExtra("type", "KEY_POST_SUCCESS").putExtra("KEY_EXTRA_DATA", "p4"));
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            flush();
        }
        assertEquals(3, count(activity));
    }

    @Test
    public void withoutAPostIdTheScreenCloses() throws Exception {
        // Without KEY_EXTRA_DATA there is no post id, so the activity must already be finishing
        // after setup.
        assertTrue(feed.open(Navigator.POST_DETAIL, new Intent()).isFinishing());
    }
}
