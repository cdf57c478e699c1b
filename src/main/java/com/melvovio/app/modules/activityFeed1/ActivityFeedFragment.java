/*
 * Shows an event's activity feed: a paged list of posts for a topic, or for a hashtag when the
 * arguments say so, with the user's profile header, an optional strip of live polls, and actions
 * to like, comment, share, report and open posts. onCreate reads the arguments and starts a
 * ProfileLoadTask and a PostsLoadTask. Each task holds the fragment weakly, fetches in the
 * background and hands its result to bindProfileHeader or showPosts on the main thread. showPosts
 * merges pages into the shared posts list, keeps the running count used as the next page offset,
 * and rebuilds the poll strip. PostAdapter reads that list on every bind and routes clicks back to
 * the fragment's private methods; results that reach onActivityResult under COMMENT_REQUEST patch
 * the remembered post or add a newly created one.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureUtils;
import com.melvovio.app.utils.HttpClient;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Logging.Logger;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.ShareTask;
import com.melvovio.app.utils.SortOption;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UrlBuilder;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.InitialsFormatter;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.app.views.ColorDot;
import com.melvovio.app81358135.R;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * The instance is retained across configuration changes (see onCreate), so posts, postCount, the
 * running tasks and the filters outlive a recreated view. View fields are nulled in onDestroyView
 * and bound again in onCreateView.
 */
public class ActivityFeedFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        polls.PollListener {


    /**
     * The comment screen, the compose screen and the post detail screen all report under this one
     * request code. onActivityResult tells them apart by the "type" extra.
     */
    private static final int COMMENT_REQUEST = 0;

    //the view
    private RoundedImageView profileImage;
    private TextView initialText, postPrompt;
    private ImageView postTypeIcon;
    /**
     * postList gets a layout manager that never scrolls vertically (see refreshAdapter), so the
     * outer NestedScrollView does the scrolling; pollList gets a horizontal, snapping layout in
     * setupPollList.
     */
    private RecyclerView postList,pollList;
    private View sideLine;
    private RelativeLayout pollContainer;
    private SwipeRefreshLayout refreshLayout;

    // adapters
    private PostAdapter postAdapter;
    /**
     * Stays null until setupPollList finds at least one poll, and refreshPolls does nothing while
     * it is null.
     */
    private polls.PollAdapter pollAdapter;

    // async tasks
    private ProfileLoadTask profileTask;
    /**
     * The load that is running or ran last. It is not cleared when a load finishes; startPostsLoad
     * and startHashtagLoad compare its page to decide whether a new request is a duplicate.
     */
    private PostsLoadTask postsTask;
    /**
     * Only one share runs at a time: sharePost cancels the previous task before starting the next.
     */
    private ShareTask.PostLikeTask shareTask;

    // custom attrs
    private SimpleDateFormat dateFormat;
    /**
     * Set in onCreateView and handed to PostAdapter when refreshAdapter first creates it, so it
     * has to be set before the first posts are shown.
     */
    private int textColor;
    private final String imageLabel = localization.StringResources.getString("general_label_image");

    // misc vars
    private String topicId, sortOrder = "mostrecent";
    /**
     * This list is reassigned in showPosts and addNewPost and set to null by onDestroyView. Readers such as
     * loadMore and getItemCount fetch the field each time and handle null.
     */
    private volatile List<PostData> posts = Collections.synchronizedList(new ArrayList<PostData>());
    /**
     * postCount is the running sum of KEY_POST_COUNT across the pages loaded since the last reset,
     * and loadMore sends it as the next page offset. socialCount is the last page's
     * KEY_POST_SOCIAL_COUNT. offset 0 tells showPosts that a result starts the count over.
     */
    private int postCount, socialCount,offset = 0;
    /**
     * These defaults are overwritten from the arguments in onCreate. The two disable flags are
     * written by PostsLoadTask from the event's feed settings on every load.
     */
    private boolean
            showOrganizers = true,
            showSpeakers = true,
            showAttendees = true,
            showTwitter = true,
            showFacebook = true,
            disableLikes = false,
            disableComments = false;

    // drawables for icons.
    private Drawable
            defaultIcon,
            speakerIcon, attendeeIcon, organizerIcon,
            facebookIcon, twitterIcon, instagramIcon;
    /**
     * isHashtagSource picks the hashtag path in onCreate, loadMore, onViewCreated, the options
     * menu and showPosts. shareEnabled is read in onCreateView and passed to the adapter when it
     * is created.
     */
    private boolean isHashtagSource = false,shareEnabled = false;
    private String hashtag;

    // for sharing
    private PostData pendingPost, commentPost, selectedPost;
    /**
     * Together with pendingPost, holds a share that waits for permission request 77;
     * onRequestPermissionsResult replays it and clears both. commentPost and selectedPost remember
     * which post a comment or detail screen was opened for, so onActivityResult knows which entry
     * to patch.
     */
    private View pendingView;

    // poll related vars
    private List<PollObject> polls;
    /**
     * Computed at the end of onCreate. It is read in onCreateView, onResume, showPosts and
     * updatePollBanner.
     */
    private boolean pollsEnabled;

    /**
     * Scoped to the activity, so other fragments of the same activity get the same instance. The
     * report action records the post here and then reads the report URL back.
     */
    private feedmodel.PostViewModel viewModel;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers tracking info for this screen once the activity exists.
        com.melvovio.app.utils.FragmentUtils.setTracking(this, com.melvovio.app.utils.FragmentUtils.trackingInfo("103", "list", null));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for COMMENT_REQUEST are handled. A result that is not RESULT_OK still falls
        // through and clears the remembered posts below.
        if (requestCode == COMMENT_REQUEST) {
            if (Activity.RESULT_OK == resultCode) {
                // A missing intent or an empty type returns before commentPost and selectedPost
                // are cleared, so they keep pointing at the last post.
                if (null == data) {
                    return;
                }

                String type = data.getStringExtra("type");
                if (StringUtils.isEmpty(type)) {
                    return;
                }

                // The comment result bumps commentPost's reply count, the compose result carries
                // the new post's id to fetch, and the detail result carries the new like and
                // comment counts for selectedPost.
                if ("KEY_COMMENT_SUCCESS".equals(type)) {
                    // comment
                    incrementReplyCount();
                } else if ("KEY_POST_SUCCESS".equals(type)) {
                    // compose screen
                    addNewPost(data.getStringExtra("KEY_EXTRA_DATA"));
                } else if ("KEY_UPDATE_POST".equals(type)) {
                    // post detail
                    updatePostCounts(data.getStringExtra("KEY_LIKE_COUNT"), data.getStringExtra("KEY_COMMENT_COUNT"), data.getStringExtra("KEY_POST_LIKED_BY_USER"));
                }
            }

            // Reached for every result under this code that got past the early returns, whether it
            // succeeded or not.
            commentPost = null;
            selectedPost = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because the instance is retained, onCreate runs once per fragment and not once per view.
        // The loads started below are therefore not repeated when the view is rebuilt.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        viewModel = ViewModelProviders.of(getActivity()).get(feedmodel.PostViewModel.class);

        // A hashtag feed always shows organizer, speaker and attendee posts and no social posts,
        // and it has no topicId. A topic feed reads each filter from the arguments: the three
        // roles default to true and the two social sources to false.
        if (getArguments() != null) {
            isHashtagSource = getArguments().getString("type", "").equals("KEY_SOURCE_HASHTAG");
            if (isHashtagSource){
                hashtag = getArguments().getString("KEY_EXTRA_DATA", "");
                showOrganizers = true;
                showSpeakers = true;
                showAttendees = true;
                showFacebook = false;
                showTwitter = false;
            }else{
                topicId = getArguments().getString("id");
                showOrganizers = getArguments().getBoolean("organizer", true);
                showSpeakers = getArguments().getBoolean("speaker", true);
                showAttendees = getArguments().getBoolean("attendee", true);
                showFacebook = getArguments().getBoolean("facebook", false);
                showTwitter = getArguments().getBoolean("twitter", false);
            }
            // Logs the launcher id from the arguments, or null if it is missing.
            com.melvovio.app.utils.Analytics.instance.trackEvent("launcher" , getArguments().getString("launcherid", null), "feed");
        }

        // Reads server timestamps in the pattern "yyyy-MM-dd HH:mm:ss" as UTC. Parsing is strict
        // about that layout, and a string in any other form makes formatPost keep the raw text.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Being offline only shows a warning: both loads below still start.
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(),
                    localization.StringResources.getString("checkin_label_no_internet"),
                    Toast.LENGTH_LONG).show();
        }

        // Normally null here because onCreate runs once. The guard cancels a leftover task before
        // a new one replaces it.
        if (null != profileTask) {
            profileTask.cancel(true);
            profileTask = null;
        }

        profileTask = new ProfileLoadTask(this);
        profileTask.execute();

        // The first load asks for offset 0 with clear set and no progress dialog. The hashtag path
        // sends more=true; the topic path sends more=false.
        if (isHashtagSource){
            startHashtagLoad(true, offset, sortOrder, hashtag, true);
        }else{
            startPostsLoad(true, offset, sortOrder, showOrganizers, showAttendees, showSpeakers, showFacebook, showTwitter,false,false,false);
        }

        // It is safe to set this after the loads start. onCreate runs on the main thread, so a
        // task's onPostExecute cannot reach showPosts, which reads this flag, until onCreate has
        // returned.
        pollsEnabled = FeatureUtils.isModuleEnabled("105") || FeatureUtils.isModuleEnabled("110");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A hashtag feed gets no sort or filter actions.
        if (isHashtagSource) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        // Item ids 1 (sort) and 2 (filter) are matched in onOptionsItemSelected.
        MenuItem menuItem = menu.add(Menu.NONE, 1, 0, localization.StringResources.getString("general_action_sort"));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Both icons are tinted with the localized navigation color.
        menuItem.setIcon(ViewUtils2.getTintedDrawable(getActivity(), R.drawable.icon_sessionfilter, localization.StringResources.getColor("navigationColor")));

        menuItem = menu.add(Menu.NONE, 2, 1, localization.StringResources.getString("general_action_filter"));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_filter, localization.StringResources.getColor("navigationColor")));
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * method to be called to create views.
     * Will be called once when the fragment is active.
     * Will be inflated by caller
     *
     * @param inflater           to inflate the views
     * @param container          add views to container
     * @param savedInstanceState bundle to restore views and vars.
     * @return fragment view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreate has already started the loads; any result that arrives before this view exists
        // is dropped by showPosts.
        View view = inflater.inflate(R.layout.layout_activity_feed, container, false);
        profileImage = view.findViewById(R.id.iv_profile_picture);
        initialText = view.findViewById(R.id.tv_initial);
        postList = view.findViewById(R.id.rv_posts);
        postPrompt = view.findViewById(R.id.tv_post);
        refreshLayout = view.findViewById(R.id.view_swipe_refresh);
        pollList = view.findViewById(R.id.recycle_view_poll);
        // Turning off the list's own nested scrolling lets the outer NestedScrollView drive
        // scrolling and paging.
        postList.setNestedScrollingEnabled(false);
        postTypeIcon = view.findViewById(R.id.iv_post_type);
        pollContainer = view.findViewById(R.id.rel_poll_vote);
        ViewUtils.setLocalizedText(view, R.id.no_content_text, "activityfeed_label_no_content_yet");
        int overlayColor = localization.StringResources.getColor("actionImageOverlayColor");
        // With polls enabled the poll area is shown and the header type icon becomes the tinted
        // live-poll icon. showPosts later shows or hides that icon depending on the results.
        if(pollsEnabled){
            pollContainer.setVisibility(View.VISIBLE);
            postTypeIcon.setImageDrawable(ViewUtils2.getTintedDrawable(getActivity(),
                    R.drawable.poll_icon_live, overlayColor));
        }



        ViewUtils2.applyFonts((ViewGroup) view);
        // The assignment inside the call also stores textColor for the adapter.
        initialText.setTextColor(textColor = localization.StringResources.getColor("textcolor"));
        sideLine = view.findViewById(R.id.side_line);
        // Read here rather than in onCreate, so it is current each time the view is built; the
        // adapter keeps the value it gets on creation.
        shareEnabled = FeatureUtils.hasFeature("103", EventSession.getInstance().getEventId());
        ((NestedScrollView) view.findViewById(R.id.scroller)).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView scroller, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Paging is triggered only at the bottom. For example, with a last child 3000 px
                // tall and a 1200 px scroller, any scrollY of 1800 or more counts as the bottom.
                // The second check ignores upward scrolls that still sit past that line.
                if (scrollY >= (scroller.getChildAt(scroller.getChildCount() - 1).getMeasuredHeight() - scroller.getMeasuredHeight())) {
                    if (scrollY > oldScrollY) {
                        // we hit the bottom and also the fact that scroll is down and not up
                        loadMore();
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cancelled PostsLoadTask only dismisses its dialog and never calls showPosts, so
        // nothing touches the fragment after this point.
        if (null != profileTask) {
            profileTask.cancel(true);
            profileTask = null;
        }

        if (null != postsTask) {
            postsTask.cancel(true);
            postsTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Since the fragment is retained, these references must be dropped with the view. A null
        // posts makes loadMore return and getItemCount report 0; showPosts and addNewPost create a
        // new list when they next run.
        pollAdapter=null;
        contentView=null;
        postTypeIcon =null;
        pollContainer =null;
        sideLine=null;
        pollList=null;
        posts=null;
        polls=null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids come from onCreateOptionsMenu. Either way the call still goes on to super, whose
        // result is returned.
        switch (item.getItemId()) {
            case 1:
                sortPosts();
                break;
            case 2:
                refreshContentFragment();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 77 is the one requested in handleShareClick. Only the first grant result is
        // checked, and the pending share is cleared whether or not it was granted.
        if (requestCode == 77) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sharePost(pendingPost, pendingView);
            }
            pendingPost = null;
            pendingView = null;
        }
    }

    /**
     * Stores the new source filters and reloads from offset 0, replacing the list, with a progress
     * dialog during the load.
     */
    public void applyFilters(boolean showOrganizers, boolean showAttendees, boolean showSpeakers, boolean showTwitter, boolean showFacebook, boolean showOthers) {
        // The parameter order differs from startPostsLoad, which takes facebook before twitter;
        // the call below passes each flag under its own name, so they match.
        this.showOrganizers = showOrganizers;
        this.showAttendees = showAttendees;
        this.showSpeakers = showSpeakers;
        this.showTwitter = showTwitter;
        this.showFacebook = showFacebook;

        // Resetting offset first makes showPosts treat the returned count as a new total rather
        // than add it to the old one.
        offset = 0;
        startPostsLoad(true, offset, sortOrder, showOrganizers, showAttendees, showSpeakers, showFacebook, showTwitter,true,false,false);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so the poll banner is rechecked each time the screen comes back.
        updatePollBanner();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onRefresh always reloads topic posts, so pull-to-refresh is switched off for a hashtag
        // feed. Only the topic feed shows the add-post area and registers the listener.
        if (isHashtagSource){
            refreshLayout.setEnabled(false);
            refreshLayout.setRefreshing(false);
        }else{
            // only with posts
            view.findViewById(R.id.view_add_post).setVisibility(View.VISIBLE);
            refreshLayout.setOnRefreshListener(this);
        }

        // The feed background is a fixed light grey, not a localized color.
        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        postPrompt.setText(localization.StringResources.getString("activityfeed_label_on_your_mind"));
        // Logged-in users open the compose screen (type 2) for this topic; others get the login
        // prompt.
        postPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoggedIn()) {
                    // ready to compose a post.
                    openScreen(2, localization.StringResources.getString("activityfeed_action_post"), topicId);
                } else {
                    showLoginPrompt();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // A refresh restarts paging at offset 0, rechecks the poll banner and replaces the list.
        // No progress dialog is shown.
        offset = 0;
        updatePollBanner();
        startPostsLoad(true, offset, sortOrder, showOrganizers, showAttendees, showSpeakers, showFacebook, showTwitter,false,false,false);
        // The spinner is hidden at once. The load keeps running in the background and the list
        // updates whenever it returns.
        refreshLayout.setRefreshing(false);
    }

    /**
     * based on the current sorting order, loads the next page of posts from server in background.
     */
    private void loadMore() {
        // After onDestroyView the list is null and paging stops.
        if (posts == null)
            return;
        // The next offset is the running post count. For example, after a first page reporting 25,
        // postCount is 25 and the next request asks for offset 25; that page's count is then added
        // on top.
        int newPage = postCount;
        offset = newPage;
        if (isHashtagSource){
            startHashtagLoad(false, newPage, sortOrder, hashtag, true);
        }else{
            // requestMore is true once the last page reported 25 or more social posts, which makes
            // startPostsLoad cancel even a task already loading the same offset.
            startPostsLoad(false, newPage, sortOrder, showOrganizers, showAttendees, showSpeakers, showFacebook, showTwitter,false,true,socialCount >= 25);
        }
    }

    /**
     * method to check if the post id already presents in post vector.
     *
     * @param posts      vector to be checked
     * @param searchPost post id whose presence is to be checked
     * @return true if present otherwise false
     */
    public static boolean containsPost(List<PostData> posts, String searchPost) {
        // A linear scan by PostId. Null entries and posts without a PostId are skipped, and a null
        // searchPost never matches.
        for (PostData post : posts) {
            if (post!=null && post.has("PostId")
                    && post.get("PostId").equals(searchPost))
                return true;
        }
        return false;
    }

    private List<PollObject> loadPolls(){
        // Only polls flagged for the feed, active, and belonging to the current event are read,
        // with the event id inserted straight into the SQL text.
        String command="SELECT * FROM votingpolls WHERE votingpolls.showinactivityfeed==1" +
                " and votingpolls.isactive==1 and votingpolls.eventid == "+EventSession.getInstance().getEventId();
        Cursor cursor = database.Database.getDatabase().rawQuery(command, null);
        List<PollObject> pollList = new PollObject().fromCursor(cursor);
        // The cursor is closed once fromCursor has turned it into objects.
        cursor.close();
        //only show active polls
        ArrayList<PollObject> pollListTemp = new ArrayList<>();
        // The loop walks this copy and removes from pollList, so removing inside the loop does not
        // disturb the iteration.
        pollListTemp.addAll(pollList);
        SimpleDateFormat format = null;
        for(PollObject poll: pollListTemp){
            String sTime=poll.getStartTime();
            String eTime=poll.getEndTime();
            format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
            // The event row is looked up once per poll. When it has a non-empty timezone value,
            // times are parsed as UTC; otherwise the device's default zone is used.
            String timezone = database.Database.findFirst("events", "id", EventSession.getInstance().getEventId()).get("timezone");
            if(!StringUtils.isEmpty(timezone)){
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            // A poll whose start or end is the all-zero timestamp string is kept without any time
            // check.
            if(sTime.equalsIgnoreCase("0000-00-00 00:00:00") || eTime.equalsIgnoreCase("0000-00-00 00:00:00")){
                //dont do anything
            }else {
                Date startDate = null, endDate = null;
                try {
                    startDate = format.parse(sTime);
                    endDate = format.parse(eTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A window that cannot be read does not contain now.
                    pollList.remove(poll);
                    continue;
                }
                long selectedPollStartDate = startDate.getTime();
                long selectedPollEndDate = endDate.getTime();
                long currentTime = System.currentTimeMillis();

                // The window is strict at both ends. For example, with a start at 10:00 and an end
                // at 12:00, a poll is kept at 11:00 but dropped at exactly 10:00 or 12:00.
                if ((currentTime - selectedPollStartDate > 0) && (selectedPollEndDate - currentTime > 0)) {

                } else {
                    pollList.remove(poll);
                }
            }
        }
        return pollList;
    }
    private boolean isLoggedIn() {
        // Checked with the application context, so it works even when the fragment has no context.
        return account.CurrentUser.isLoggedIn(com.melvovio.app.App.getContext());
    }

    /**
     * starts loading posts in background
     *
     * @param clear         to indicate caller is requesting complete clear or loading next page
     * @param page          page number
     * @param sortOrder     to be used for sorting
     * @param hashtag       search hashtag
     */

    private void startHashtagLoad(boolean clear, int page, String sortOrder, String hashtag, boolean more) {
        // The same duplicate rule as startPostsLoad, except that there is no requestMore override.
        if (null != postsTask) {
            if (clear || page != postsTask.getPage()) {
                // new request, previous one kill.
                postsTask.cancel(true);
                postsTask = null;
            } else {
                // previous request is in progress. this can't be continued.
                Logger.log("TC : ActivityFeedFragment", "loading post skip : Already loading");
                return;
            }
        }
        // execute() passes no params. doInBackground reads params[0] only on the topic path, which
        // is not taken when hashtag is non-empty.
        postsTask = new PostsLoadTask(this, page, sortOrder, hashtag, clear, more);
        // nothing to pass here. get everything from fragment from fields.
        postsTask.execute();
    }


    /**
     * starts loading posts in background
     *
     * @param clear         to indicate caller is requesting complete clear or loading next page
     * @param page          page number
     * @param sortOrder     to be used for sorting
     * @param showOrganizer tells whether to include organizer posts
     * @param showSpeaker   to tell whether to include speaker posts
     * @param showAttendee  to tell whether to include attendee posts
     * @param showProgress  to tell whether to show a progress dialog while loading
     */
    private void startPostsLoad(boolean clear, int page, String sortOrder,
                                boolean showOrganizer, boolean showAttendee, boolean showSpeaker,
                                boolean showFacebook, boolean showTwitter, boolean showProgress, boolean more, boolean requestMore) {
        // A request for the same page, without clear or requestMore, is skipped. Because postsTask
        // is kept after it finishes, a repeat of a finished page is skipped here too.
        if (null != postsTask) {
            if (clear || requestMore || page != postsTask.getPage()) {
                // new request, previous one kill.
                postsTask.cancel(true);
                postsTask = null;
            } else {
                // previous request is in progress. this can't be continued.
                Logger.log("TC : ActivityFeedFragment", "loading post skip : Already loading");
                return;
            }
        }

        // The constructor takes speaker before attendee and twitter before facebook; each argument
        // is passed under its own name, so they line up.
        postsTask = new PostsLoadTask(this, page, sortOrder, showOrganizer, showSpeaker, showAttendee, showTwitter, showFacebook, clear,showProgress,more);
        // topicId arrives in doInBackground as params[0].
        postsTask.execute(topicId);
    }

    /**
     * increments the reply count of the post that was commented on.
     */
    private void incrementReplyCount() {
        // commentPost is set by openCommentDialog when the comment screen opens.
        if (commentPost == null) {
            return;
        }

        String data = commentPost.values.get("ReplyCount");
        if (StringUtils.isEmpty(data)) {
            return;
        }

        try {
            // For example, "4" becomes "5". A value that is not a number leaves the post as it is,
            // and the adapter is only notified after a successful update.
            int replyCount = Integer.parseInt(data);
            commentPost.values.put("ReplyCount", String.valueOf(replyCount + 1));
            if (null != postAdapter) {
                postAdapter.notifyDataSetChanged();
            }
        } catch (NumberFormatException ex) {
        }
    }

    private void refreshContentFragment() {
        // The filter action does not filter here. It asks the fragment in contentbox1 to refresh,
        // if that fragment is a FeedContentFragment.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (fragment instanceof FeedContentFragment) {
            ((FeedContentFragment) fragment).refreshContent();
        }
    }

    /**
     * wraps the post like related actions
     *
     * @param context  to do stuff
     * @param post     to get id to mark.
     * @param callback to let caller know about the result
     */
    private void likePost(final Context context, final PostData post, final PostApi.PostCallback callback) {
        // The adapter checks connectivity before calling this; the check here stops a direct call
        // when offline.
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(),
                    localization.StringResources.getString("checkin_label_no_internet"),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The network call runs on a plain new thread. Its result goes only to the callback, which
        // in the adapter copies the new like state into the listed post.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new PostApi().likePost(context, post, callback);
            }
        }).start();
    }

    /**
     * method to be called once new post is added.
     * here, parameter is id of the post. we will use it to fetch details
     *
     * @param postId id of post
     */
    private void addNewPost(String postId) {
        // The new post is formatted like loaded posts so FULL_NAME and the display time are
        // present. With the most-recent order it goes first; otherwise it is appended.
        // The post is fetched off the main thread; the rest runs on it once the post is there.
        HttpClient.background(() -> new PostApi().createPost(postId), post -> {
            // A failed fetch leaves the list as it is.
            if (post == null)
                return;
            formatPost(post);

            // posts is null after onDestroyView, so a new list is created to hold the post.
            if (posts == null)
                posts = new ArrayList<>();

            if ("mostrecent" == sortOrder)
                posts.add(0, post);
            else
                posts.add(posts.size(), post);

            // The list is updated even without a view, so the post is there when the views are
            // rebuilt.
            if (null == getView())
                return;

            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            // Shown the same way as for a non-empty result in showPosts, since the list now holds
            // at least one post.
            sideLine.setVisibility(View.VISIBLE);
            postTypeIcon.setVisibility(View.VISIBLE);
            refreshAdapter(false);
        });
    }

    /**
     * open a screen to add new comment
     *
     * @param post post for which we will add comment
     */
    private void openCommentDialog(PostData post) {
        // Remembered so that a successful comment result can raise this post's reply count. Screen
        // type 1 is the comment screen, keyed by the post id.
        commentPost = post;
        openScreen(1, localization.StringResources.getString("activityfeed_action_comment"), post.values.get("PostId"));
    }

    /**
     * starts the share operation
     *
     * @param post to be shared
     */
    private void handleShareClick(PostData post, View v) {
        // v has to be the post's image-and-text container, which the adapter passes through the
        // share view's keyed tag. Any other view gets a generic error toast.
        if (R.id.view_post_image_text != v.getId()) {
            Toast.makeText(getContext(),
                    localization.StringResources.getString("general_alert_message_something_wrong"),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // When a permission is still needed, the share is parked and request 77 is sent;
        // onRequestPermissionsResult finishes it.
        if (PermissionUtils.needsPermission(getActivity())) {
            pendingPost = post;
            pendingView = v;

            PermissionUtils.requestPermission(getActivity(), 77);

        } else {
            sharePost(post, v);
        }
    }

    /**
     * wraps the share action.
     *
     * @param post to be shared.
     */
    private void sharePost(PostData post, View v) {

        String postId = post.values.get("PostId");
        com.melvovio.app.utils.Analytics.instance.trackEvent("sharepost", "post", postId);

        String data = post.values.get("Type");
        // Only a post of type "picture" shares its image; every other post passes "" as the image
        // URL.
        String imageUrl = StringUtils.isEmpty(data) || !"picture".equals(data) ? "" : post.values.get("PostImage");

        if (null != shareTask) {
            shareTask.cancel(true);
            shareTask = null;
        }

        // The URL template is filled with the event id and the post id. The third argument has no
        // placeholder and is ignored.
        String content = String.format(UrlBuilder.getUrl(getContext(),"activityfeed2/event/%1$s/post/%2$s" ), EventSession.getInstance().getEventId(), post.get("PostId"), "");
        // The task gets the fragment, the link text, the view and the post, and execute receives
        // the image URL.
        shareTask = new ShareTask.PostLikeTask(this, content, v, post);
        shareTask.execute(imageUrl);
    }

    /**
     * asks user to select the sort order.
     */
    private void sortPosts() {
        // The dialog needs both a view and an activity.
        if (null == getView() || null == getActivity()) {
            return;
        }

        showSortDialog();
    }

    private void showSortDialog() {
        // The ids 3 and 4 are the ones applySort switches on.
        List<SortOption> sortOptions = new ArrayList<>(2);
        sortOptions.add(new SortOption(3, localization.StringResources.getString("activityfeed_action_most_recent")));
        sortOptions.add(new SortOption(4, localization.StringResources.getString("activityfeed_action_most_popular")));

        ColorDot.show(getContext(), sortOptions, new ColorDot.OnOptionSelectedListener() {
            @Override
            public void onSelected(int idx, String name) {
                // The selected idx goes straight to applySort, where any value other than 3 or 4
                // does nothing.
                applySort(idx);
            }
        });
    }


    /**
     * applies the given sort order. or starts the load from server in background
     *
     * @param option selected option
     */
    private void applySort(int option) {
        // Both options reset paging, replace the list and show a progress dialog. Only "most
        // popular" checks connectivity first, and when offline it leaves sortOrder unchanged.
        switch (option) {
            case 3:
                sortOrder = "mostrecent";
                offset = 0;
                startPostsLoad(true, offset, "mostrecent", showOrganizers, showAttendees, showSpeakers, showFacebook, showTwitter,true,false,false);
                break;
            case 4:
                if (!NetworkUtils.isOnline()) {
                    Toast.makeText(getContext(),
                            localization.StringResources.getString("checkin_label_no_internet"),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                sortOrder = "mostpopular";
                offset = 0;
                startPostsLoad(true, offset, "mostpopular", showOrganizers, showAttendees, showSpeakers, showFacebook, showTwitter,true,false,false);
                break;
        }
    }

    /**
     * updates the counts on the post.
     *
     * @param likeCount    new count
     * @param commentCount new count
     * @param isSelected   whether the post is liked by user or not
     */
    private void updatePostCounts(String likeCount, String commentCount, String isSelected) {
        // Nothing is done without a remembered post or when all three values are empty.
        if (null == selectedPost || (StringUtils.isEmpty(likeCount) && StringUtils.isEmpty(commentCount) && StringUtils.isEmpty(isSelected))) {
            return;
        }

        // Each non-empty value overwrites its field and empty ones are left alone. For example,
        // likeCount "7" with an empty commentCount changes only LikeCount.
        if (!StringUtils.isEmpty(likeCount)) {
            selectedPost.values.put("LikeCount", likeCount);
        }

        if (!StringUtils.isEmpty(commentCount)) {
            selectedPost.values.put("ReplyCount", commentCount);
        }

        if (!StringUtils.isEmpty(isSelected)) {
            selectedPost.values.put("Like", isSelected);
        }

        if (null != postAdapter) {
            postAdapter.notifyDataSetChanged();
        }
    }

    private void setupPollList(){
        // Runs after every posts delivery, so the layout and listeners are set up again each time.
        polls= new ArrayList<>();

        pollList.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mLayoutManager.setAutoMeasureEnabled(true);
        pollList.setLayoutManager(mLayoutManager);
        pollList.setPadding(0,0,0,5);

        // An empty result hides the strip and leaves any earlier adapter on the list.
        polls=loadPolls();
        if(polls.size()>0){
            pollAdapter = new polls.PollAdapter(polls, this, getActivity(), "103",false);
            SnapHelper snapHelper = new androidx.recyclerview.widget.PagerSnapHelper();
            // attachToRecyclerView throws IllegalStateException when another OnFlingListener is
            // already set, and this method runs again on each delivery. Clearing the fling and
            // scroll listeners first lets it attach again without stacking listeners.
            pollList.setOnFlingListener(null);
            pollList.clearOnScrollListeners();
            snapHelper.attachToRecyclerView(pollList);
            pollList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {

                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        layoutManager.getChildCount();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // The adapter is refreshed on every scroll step.
                    pollAdapter.notifyDataSetChanged();
                }
            });

            // getView is not null here, since setupPollList is only called from showPosts after
            // its view check.
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.VISIBLE);
            postTypeIcon.setVisibility(View.VISIBLE);
            pollList.setAdapter(pollAdapter);
            pollList.setVisibility(View.VISIBLE);

        }else{
            pollList.setVisibility(View.GONE);
        }

    }

    private void refreshAdapter(boolean scrollToTop) {
        // The adapter reads the fragment's posts field on every bind, so later changes, including
        // posts being replaced with a new list, only need a notify. The layout manager refuses
        // vertical scrolling, so every row is laid out and the outer scroller handles scrolling.
        if (postAdapter == null) {
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            postAdapter = new PostAdapter(this,textColor,shareEnabled,imageLabel);

            postList.setLayoutManager(mLayoutManager);
            // since we created new instance. set the values again.
            postList.setAdapter(postAdapter);
        } else {
            // scrollToTop has an effect only here, on an existing adapter with items. The first
            // creation already starts at the top.
            postAdapter.notifyDataSetChanged();
            if (scrollToTop && postAdapter.getItemCount() > 0)
                postList.scrollToPosition(0);
        }
    }

    /**
     * method to be called when the post loading is complete.
     * This method will update the view if the values are loaded and ready.
     *
     * @param result  child posts
     * @param replace whether caller wants to clear old posts and replaces with new one.
     */
    private void showPosts(List<PostData> result, boolean replace) {
        // With no view the result is dropped, and neither the list nor the counts change.
        if (null == getView()) {
            return;
        }

        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
        // This branch covers an empty or null result when the list is being replaced or is empty.
        // For example, a refresh that returns nothing replaces the list, and a first load that
        // returns nothing leaves it empty; either way the no-content view is shown.
        if ((replace || null == posts || posts.isEmpty()) && (null == result || result.isEmpty())) {
            if (null != posts) {
                // A null result clears the list and an empty one replaces it; when not replacing,
                // the empty result adds nothing.
                if (replace) {
                    if (null == result) {
                        posts.clear();
                    } else {
                        posts = result;
                    }
                } else if (null != result) {
                    posts.addAll(result);
                }

                refreshAdapter(replace);
            }
            // The data area stays visible under the no-content message; the side line and type
            // icon are hidden.
            getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.GONE);
            postTypeIcon.setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            sideLine.setVisibility(View.VISIBLE);
            // posts can be null here after onDestroyView, so a new list is made before results are
            // merged.
            if (null == posts)
                posts = new ArrayList<>();

            // result set is having the counts.

            if (null != result && !result.isEmpty() && result.get(0).has("KEY_POST_COUNT")
                    && result.get(0).has("KEY_POST_SOCIAL_COUNT")) {
                // The first item is a header carrying counts, not a post, and it is removed below.
                // With offset 0 the count starts over (25 gives 25); on later pages it is added
                // (25 plus 20 gives 45). socialCount is always replaced.
                String data = result.get(0).getOrDefault("KEY_POST_COUNT", String.valueOf(0));
                socialCount = Integer.valueOf(result.get(0).getOrDefault("KEY_POST_SOCIAL_COUNT", String.valueOf(0)));


                // offset is read when the result arrives, so it reflects the last reset or
                // loadMore call.
                if (offset == 0) {
                    postCount = Integer.valueOf(data);
                } else {
                    postCount = postCount + Integer.valueOf(data);
                }
                // A result made of only the header ends up empty, and with replace the list
                // becomes empty without showing the no-content view.
                result.remove(0);
            }

            // when loading server explicitly asked to clear data
            if (replace) {
                // Replacing assigns the result list itself; the adapter reads the field, so it
                // sees the new list after the notify in refreshAdapter.
                posts = result;
            } else if (null != result) {
                // A single-item page is only added if its PostId is not already in the list. Pages
                // with more items are added without a check.
                if (result.size() == 1 && !containsPost(posts, result.get(0).get("PostId"))) {
                    posts.addAll(result);
                } else if (result.size() > 1) {
                    // no need to check just add
                    posts.addAll(result);
                }
            }
            //REST call has data, refresh the list
            refreshAdapter(replace);

            //show the correct icon on post header
            if (isHashtagSource) {
                postTypeIcon.setVisibility(View.GONE);
            } else {
                postTypeIcon.setVisibility(View.VISIBLE);
            }
        }

        //get the polls and add them to the view
        if(!isHashtagSource) {
            // Polls are shown only on a topic feed with no topicId or the general topic, and they
            // are rebuilt after every delivery.
            if (pollsEnabled && (StringUtils.isEmpty(topicId) || "TOPIC_ID_GENERAL_".equals(topicId))) {
                setupPollList();
            }
        }

    }

    public void refreshPolls(){
        // Does nothing before setupPollList has created an adapter. If the reload finds no polls,
        // the adapter keeps its old list.
        if(pollAdapter!=null) {
            polls=loadPolls();
            if(polls.size()>0) pollAdapter.setPolls(polls);
        }

    }

    private void updatePollBanner() {
        if(pollsEnabled) {
            // When offline, the container keeps whatever visibility it had.
            if (NetworkUtils.isOnline(getActivity())) {
                if (StringUtils.isEmpty(topicId) || "TOPIC_ID_GENERAL_".equals(topicId)) {
                    // The banner is given this fragment and shown; the container is shown with it.
                    poll.PollBanner pollBanner = new poll.PollBanner(this);
                    pollBanner.show();
                    pollContainer.setVisibility(View.VISIBLE);
                } else {
                    pollContainer.setVisibility(View.GONE);
                }
            }
        }
    }



    /**
     * prepares displayable content from raw post
     *
     * @param post raw post
     */
    private void formatPost(PostData post) {
        // formatting the post so that it can be displayed in the list.
        String firstName = post.values.get("FirstName");
        // FULL_NAME joins FirstName and name with a space; the adapter shows it as the author
        // line.
        String name = post.values.get("name");
        post.put("FULL_NAME", StringUtils.join(" ", firstName, name));

        // The raw timestamp is replaced by relative text, and a parse failure keeps the raw value.
        // This runs on the load task's background thread and in addNewPost's result step, both
        // using the shared dateFormat.
        String value = post.values.get("TimeStampCreated");
        if (!StringUtils.isEmpty(value)) {
            try {
                post.put("TimeStampCreated", com.melvovio.app.utils.TimeUtils.formatRelative(dateFormat.parse(value).getTime()));
            } catch (ParseException e) {
            }
        }

        value = post.values.get("PostText");
        if (!StringUtils.isEmpty(value)) {
            try {
                // Post text arrives URL-encoded. Decoding turns "+" into a space, and a failure
                // keeps the encoded text.
                post.put("PostText", URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * opens post detail screen.
     *
     * @param post post to be shown on detail screen.
     */
    private void openPostDetail(PostData post,boolean shareEnabled) {
        // Remembered so that a detail result can update this post's counts through
        // updatePostCounts.
        selectedPost = post;

        Intent intent = new Intent();
        intent.putExtra("KEY_EXTRA_DATA", post.values.get("PostId"));
        intent.putExtra("shareEnabled",shareEnabled);
        Navigator.open(getActivity(), intent, Navigator.POST_DETAIL, localization.StringResources.getString("attendee_title_detail"), Navigator.ScreenType.Activity,true);
    }

    /**
     * opens a screen using {@link Navigator#SCREEN} activity module
     *
     * @param screen what to open
     * @param label  screen title
     * @param data   extra data if any
     */
    private void openScreen(int screen, String label, String data) {
        Intent intent = new Intent();
        // Screen type 1 opens comments with a post id in KEY_EXTRA_DATA; type 2 opens compose with
        // the topic id, which can be null.
        intent.putExtra("KEY_SCREEN_TYPE", screen);
        intent.putExtra("shareEnabled",shareEnabled);
        intent.putExtra("KEY_EXTRA_DATA", data);
        Navigator.open(getActivity(), intent, Navigator.COMMENTS, label, Navigator.ScreenType.Activity,true);
    }


    /**
     * launches an activity to show profile pic in full screen mode
     *
     * @param post post for which profile pic is to be opened
     */
    private void openProfile(PostData post) {
        com.melvovio.app.utils.Analytics.instance.trackEvent("showpicture", "post", post.values.get("PostId"));
        String firstName = post.values.get("FirstName");
        String lastName = post.values.get("name");

        // When both name parts are empty, the user name is sent as the first name and the empty
        // last name is still sent.
        if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)){
            // pick user name
            firstName = post.getOrDefault("UserName" , "");
        }

        String picUrl = "";
        String type = post.values.get("Type");
        // Only a picture post adds KEY_IMAGE_URL; the profile image URL is always sent, even when
        // empty.
        if (!StringUtils.isEmpty(type) && "picture".equals(type))
            picUrl = post.values.get("PostImage");

        Intent intent = new Intent();

        intent.putExtra("KEY_FIRST_NAME", firstName);
        intent.putExtra("KEY_LAST_NAME", lastName);
        intent.putExtra("KEY_PROFILE_URL", post.values.get("imageurl"));
        if (!StringUtils.isEmpty(picUrl))
            intent.putExtra("KEY_IMAGE_URL", picUrl);

        Navigator.open(getActivity(), intent, Navigator.PROFILE, " ", Navigator.ScreenType.Activity,true);
    }


    private void bindProfileHeader(PostData post) {


        // A failed profile fetch returns null. The header is then left as the layout has it, and
        // the message is logged.
        if(post==null) {
            Logger.log("ActivityFeedFragment","Activity Feed UI : Registrant details not found");
            return;
        }

        String firstName = post.get("firstname");
        String lastName = post.get("name");
        String imagePath = post.getOrDefault("imageurl", "");

        // With no image URL the header shows initials from firstname and name; otherwise it loads
        // the picture with a placeholder.
        if (StringUtils.isEmpty(imagePath)) {
            profileImage.setVisibility(View.GONE);
            initialText.setVisibility(View.VISIBLE);
            initialText.setText(StringUtils.getInitials(firstName, lastName));
        } else {
            initialText.setVisibility(View.GONE);
            profileImage.setVisibility(View.VISIBLE);
            ImageLoader.load(profileImage,imagePath,R.drawable.icon_exhibitors);
            profileImage.setContentDescription(imageLabel);
        }
    }

    /**
     * Caches a row's views. Colors, fonts and accessibility labels are applied once here, so binds
     * only set content and visibility.
     */
    private static class PostViewHolder extends RecyclerView.ViewHolder {
        // holder for the views to render a post.
        private LinearLayout postDetail;
        private TextView
                initialText, location,
                nameText, timeText, likeCount, replyCount;
        private MelvovioTextView postText;
        private ImageView postImage, postTypeIcon, reportIcon, profileTypeIcon,likeIcon,
                shareIcon,replyIcon;
        private View shareView, postImageContainer,replyView,likeView;
        private RoundedImageView profileImage;


        private PostViewHolder(View itemView,int textColor,String imageLabel, String shareLabel) {
            super(itemView);
            postDetail = itemView.findViewById(R.id.view_post_detail);
            profileImage = itemView.findViewById(R.id.iv_profile_picture);
            initialText = itemView.findViewById(R.id.tv_initial);
            nameText = itemView.findViewById(R.id.tv_name);
            postText = itemView.findViewById(R.id.tv_post_text);
            postImage = itemView.findViewById(R.id.iv_post_image);
            likeView = itemView.findViewById(R.id.view_like);
            likeIcon = itemView.findViewById(R.id.iv_like);
            likeCount = itemView.findViewById(R.id.tv_like);
            replyView = itemView.findViewById(R.id.view_reply);
            replyIcon = itemView.findViewById(R.id.iv_reply);
            replyCount = itemView.findViewById(R.id.tv_reply);
            shareIcon = itemView.findViewById(R.id.iv_share);
            postTypeIcon = itemView.findViewById(R.id.iv_post_type);
            timeText = itemView.findViewById(R.id.tv_post_time);
            profileTypeIcon = itemView.findViewById(R.id.iv_profile_post_type);
            location = itemView.findViewById(R.id.tv_location);
            postImageContainer = itemView.findViewById(R.id.view_post_image_text);
            shareView = itemView.findViewById(R.id.ll_share);
            reportIcon = itemView.findViewById(R.id.iv_report_abuse_post);

            ViewUtils2.applyFonts((ViewGroup) itemView);
            // applying color related techniques.
            initialText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            postText.setTextColor(textColor);
            likeCount.setTextColor(textColor);
            replyCount.setTextColor(textColor);
            timeText.setTextColor(textColor);
            location.setTextColor(textColor);

            // accessibility labels.
            profileImage.setContentDescription(imageLabel);
            postImage.setContentDescription(imageLabel);
            postTypeIcon.setContentDescription(imageLabel);
            shareIcon.setContentDescription(shareLabel);
            reportIcon.setContentDescription(imageLabel);
        }
    }

    private static class PostAdapter extends RecyclerView.Adapter<PostViewHolder> implements View.OnClickListener {

        /**
         * Weak, so the adapter does not keep a destroyed fragment alive. Every use calls get()
         * again, because the fragment can go at any time.
         */
        private WeakReference<ActivityFeedFragment> fragmentRef;
        private String
                likedFormat = localization.StringResources.getString("activityfeed_message_users_liked"),
                commentedFormat = localization.StringResources.getString("activityfeed_message_users_commented"),
                shareLabel = localization.StringResources.getString("general_action_share"),
                likeLabel = localization.StringResources.getString("general_action_like"),
                commentLabel = localization.StringResources.getString("activityfeed_action_comment");
        /**
         * imageSize is the square edge used for portrait pictures, fixed when the adapter is
         * created.
         */
        private int textColor,
                imageSize;
        private boolean showShare;
        private String imageLabel;


        private PostAdapter(ActivityFeedFragment fragment, int textColor, boolean showShare, String imageLabel) {
            fragmentRef = new WeakReference<ActivityFeedFragment>(fragment);
            this.textColor = textColor;
            this.showShare = showShare;
            // The square size for portrait images is the screen width minus 40 dp. For
            // example, if 40 dp is 120 on a 1080 px wide screen, it is 960 px.
            this.imageSize = (fragment.getResources().getDisplayMetrics().widthPixels - InitialsFormatter.dpToPixels(40));
            this.imageLabel = imageLabel;
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            // If the fragment has gone, the holder keeps its previous content.
            if (null == fragmentRef.get())
                return;

            // current post.
            PostData post = fragmentRef.get().posts.get(position);

            holder.postText.setModeType(2);
            holder.postText.setModeType(0);
            holder.postText.setModeType(4);

            // Mentions is a JSON array of objects whose FirstName and name become one token. For
            // example, {"FirstName":"First","name":"Last Name"} gives "@First_Last_Name", and an
            // entry with only a name gives "@Name".
            String data = post.values.get("Mentions");
            if (!StringUtils.isEmpty(data)) {
                try {
                    JSONArray array = new JSONArray(data);
                    int mentionCount = array.length();
                    if (mentionCount > 0) {
                        ArrayList<String> mentions = new ArrayList<>(mentionCount);
                        JSONObject object;
                        String name;
                        StringBuilder builder;
                        for (int idx = 0; idx < mentionCount; ++idx) {
                            object = array.getJSONObject(idx);
                            builder = new StringBuilder();
                            name = object.optString("FirstName");
                            if (!StringUtils.isEmpty(name)) {
                                builder.append("@");
                                builder.append(name);
                            }

                            name = object.optString("name");
                            if (!StringUtils.isEmpty(name)) {
                                if (StringUtils.isEmpty(builder.toString())) {
                                    builder.append("@");
                                } else {
                                    builder.append("_");
                                }

                                builder.append(name);
                            }

                            // Spaces become underscores so each token matches as one word. An
                            // entry with both names empty adds an empty token.
                            mentions.add(builder.toString().replaceAll(" ", "_"));
                        }

                        // The mention pattern is set only for a non-empty array of objects;
                        // malformed JSON skips mention highlighting and the rest of the bind goes
                        // on.
                        if (!mentions.isEmpty()) {
                            holder.postText.setModeType(5);
                            holder.postText.setCustomPattern(mentions);
                        }
                    }
                } catch (JSONException ex) {
                    // just ignore the mentions. not a big issue.
                }
            }

            String firstName = post.values.get("FirstName");
            String name = post.values.get("name");
            data = post.values.get("imageurl");

            // The same rule as the header: initials when there is no image URL, otherwise the
            // loaded picture.
            if (StringUtils.isEmpty(data)) {
                holder.profileImage.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                holder.initialText.setText(StringUtils.getInitials(firstName, name));
            } else {
                holder.profileImage.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                if (null != fragmentRef.get())
                    ImageLoader.load(holder.profileImage,data,R.drawable.icon_exhibitors);
            }
            holder.nameText.setText(post.values.get("FULL_NAME"));

            // An empty text hides the text view. Otherwise the text is cleaned, "&#39;" is turned
            // back into an apostrophe, and tapping the text opens the post detail.
            data = post.values.get("PostText");
            if (StringUtils.isEmpty(data)) {
                holder.postText.setVisibility(View.GONE);
            } else {
                holder.postText.setVisibility(View.VISIBLE);

                // remove escape chars from text.
                data = StringUtils.cleanText(data);
                // replace escaped single quotes.
                if (data.contains("&#39;"))
                    data = data.replace("&#39;", "'");

                holder.postText.setText(data);
                holder.postText.setTag(post);
                holder.postText.setOnClickListener(this);
            }

            data = post.values.get("Type");
            // Only posts of type "picture" show an image.
            String pictureUrl = StringUtils.isEmpty(data) || !"picture".equals(data) ? "" : post.values.get("PostImage");
            if (StringUtils.isEmpty(pictureUrl)) {
                // hide the view
                holder.postImage.setVisibility(View.GONE);
            } else {
                if (null != fragmentRef.get()) {
                    String widthStr = post.values.get("width");
                    String heightStr = post.values.get("height");

                    holder.postImage.setVisibility(View.VISIBLE);
                    // Without stored dimensions the image is loaded as it is.
                    if (StringUtils.isEmpty(widthStr) || StringUtils.isEmpty(heightStr)) {
                        ImageLoader.load(holder.postImage,pictureUrl);
                    } else {
                        // A number that fails to parse stays 0, so a bad width or height falls
                        // into one of the cases below.
                        int width = 0, height = 0;
                        try {
                            width = Integer.parseInt(widthStr);
                            height = Integer.parseInt(heightStr);
                        } catch (NumberFormatException ignore) {

                        }

                        // For example, 1200x800 (wider than tall) loads as it is, while 800x1200
                        // or a square is resized to imageSize by imageSize. A width of 0 with a
                        // valid height also counts as portrait.
                        if (height == 0 && width == 0) {
                            ImageLoader.load(holder.postImage,pictureUrl);
                        } else if (width > height) {
                            ImageLoader.load(holder.postImage,pictureUrl);
                        } else {
                            ImageLoader.loadImageResized(holder.postImage,pictureUrl,imageSize,imageSize);
                        }
                    }
                }

                // Tapping the image opens the full-screen profile view through openProfile.
                holder.postImage.setTag(post);
                holder.postImage.setOnClickListener(this);
            }

            // Location is URL-decoded for display, and the raw value is shown if decoding fails.
            data = post.getOrDefault("Location", "");
            if (StringUtils.isEmpty(data)) {
                holder.location.setVisibility(View.GONE);
            } else {
                try {
                    data = URLDecoder.decode(data, "UTF-8");
                } catch (Exception ignore) {
                }

                holder.location.setVisibility(View.VISIBLE);
                holder.location.setText(data);
            }

            // SourceType drives the like and reply handling and the type icon below.
            String sourceType = post.values.get("SourceType");
            // disableLikes comes from the event's feed settings, read by the load task.
            if (fragmentRef.get().disableLikes) {
                holder.likeView.setVisibility(View.GONE);
            } else {
                String likeCount = post.values.get("LikeCount");
                if (StringUtils.isEmpty(likeCount)) {
                    holder.likeView.setVisibility(View.GONE);
                } else {
                    holder.likeView.setVisibility(View.VISIBLE);

                    // Posts from the three social sources show their like count but cannot be
                    // liked from here; every other source is clickable.
                    switch (null == sourceType ? "" : sourceType) {
                        case "twitter":
                        case "instagram":
                        case "facebook":
                            holder.likeView.setEnabled(false);
                            holder.likeView.setOnClickListener(null);
                            break;
                        default:
                            holder.likeView.setEnabled(true);
                            holder.likeView.setOnClickListener(this);
                            break;
                    }

                    // The tag lets onClick find the post behind the tapped like view.
                    holder.likeView.setTag(post);
                    holder.likeCount.setText(likeCount);
                    holder.likeIcon.setContentDescription(likeLabel);
                    // The localized format receives the like count as its argument.
                    holder.likeView.setContentDescription(String.format(likedFormat, likeCount));
                }

                data = post.values.get("Like");

                // A post without a like count keeps its like view hidden.
                holder.likeView.setVisibility(StringUtils.isEmpty(likeCount) ? View.GONE : View.VISIBLE);
                // An empty count or Like "0" dims the icon and "1" shows it fully; any other value
                // leaves the alpha from the holder's previous bind.
                if (StringUtils.isEmpty(likeCount) || "0".equals(data)) {
                    holder.likeIcon.setAlpha(0.2f);
                } else if ("1".equals(data)) {
                    // highlight the like view.
                    holder.likeIcon.setAlpha(1f);
                }
            }

            // Replies follow the same rules as likes: hidden when disabled or without a count, and
            // not clickable for social sources.
            if (fragmentRef.get().disableComments) {
                holder.replyView.setVisibility(View.GONE);
            } else {
                data = post.values.get("ReplyCount");
                if (StringUtils.isEmpty(data)) {
                    holder.replyView.setVisibility(View.GONE);
                } else {
                    holder.replyView.setVisibility(View.VISIBLE);

                    switch (null == sourceType ? "" : sourceType) {
                        case "twitter":
                        case "instagram":
                        case "facebook":
                            holder.replyView.setEnabled(false);
                            holder.replyView.setOnClickListener(null);
                            break;
                        default:
                            holder.replyView.setEnabled(true);
                            holder.replyView.setOnClickListener(this);
                            break;
                    }

                    holder.replyView.setTag(post);

                    holder.replyView.setContentDescription(String.format(commentedFormat, data));
                    holder.replyIcon.setContentDescription(commentLabel);
                    // The reply icon is always shown dimmed, whatever the count.
                    holder.replyIcon.setAlpha(0.2f);
                    holder.replyCount.setText(data);
                }
            }

            // The share view carries the post as its main tag and the image container under a
            // keyed tag; handleShareClick needs that container.
            if (showShare) {
                holder.shareView.setVisibility(View.VISIBLE);
                holder.shareView.setTag(post);
                holder.shareView.setTag(R.id.view_post_image_text, holder.postImageContainer);
                holder.shareView.setOnClickListener(this);
            } else {
                holder.shareView.setVisibility(View.GONE);
            }

            data = post.values.get("TimeStampCreated");
            // The text shown is the relative time that formatPost already stored in
            // TimeStampCreated.
            if (StringUtils.isEmpty(data) || null == fragmentRef.get().dateFormat) {
                // ignore update
                holder.timeText.setVisibility(View.GONE);
            } else {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(data);
            }

            // When the row background is a GradientDrawable it gets a 2 px white border, which the
            // speaker case below recolors.
            GradientDrawable drawable = null;
            Drawable background = holder.postDetail.getBackground();
            if (background instanceof GradientDrawable){
                drawable = (GradientDrawable) background;
                drawable.setStroke(2,Color.WHITE);
            }
            // setting the image based on the post type.
            holder.profileTypeIcon.setVisibility(View.GONE);
            // A missing or unknown source shows the default icon. Only speakers also get the
            // profile badge and a border in the overlay color.
            if (StringUtils.isEmpty(sourceType)) {
                holder.postTypeIcon.setImageDrawable(fragmentRef.get().defaultIcon);
            } else {
                switch (sourceType) {
                    case "twitter":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().twitterIcon);
                        break;
                    case "attendee":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().attendeeIcon);
                        break;
                    case "speaker":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().speakerIcon);
                        holder.profileTypeIcon.setVisibility(View.VISIBLE);
                        holder.profileTypeIcon.setImageDrawable(fragmentRef.get().speakerIcon);
                        if (null!=drawable){
                            drawable.setStroke(2,localization.StringResources.getColor("actionImageOverlayColor"));
                        }
                        break;
                    case "organizer":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().organizerIcon);
                        break;
                    case "facebook":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().facebookIcon);
                        break;
                    case "instagram":
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().instagramIcon);
                        break;
                    default:
                        holder.postTypeIcon.setImageDrawable(fragmentRef.get().defaultIcon);
                        break;
                }
            }

            // A tap elsewhere on the row reaches the default case of onClick and opens the detail
            // screen.
            holder.itemView.setTag(post);
            holder.itemView.setOnClickListener(this);

            // The report icon carries the post like the other clickable views.
            holder.reportIcon.setTag(post);
            holder.reportIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null == fragmentRef.get()) {
                return;
            }

            // Every clickable view is tagged with its PostData, and anything else is ignored.
            if (!(v.getTag() instanceof PostData)) {
                return;
            }

            PostData post = (PostData) v.getTag();

            switch (v.getId()) {
                case R.id.view_like:
                    // Likes need a connection and a logged-in user, and they fall back to a toast
                    // or the login prompt.
                    if(!NetworkUtils.isOnline()){
                        Toast.makeText(fragmentRef.get().getContext(),
                                localization.StringResources.getString("checkin_label_no_internet"),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (fragmentRef.get().isLoggedIn()) {
                        // The application context is passed because the call runs on a background
                        // thread after the view may be gone.
                        fragmentRef.get().likePost(v.getContext().getApplicationContext(), post, new PostApi.PostCallback() {
                            @Override
                            public void onResult(Object oldData, Object newData) {
                                if (null == oldData || null == newData) {
                                    return;
                                }

                                PostData oldPost = null, newPost = null;
                                if (oldData instanceof PostData)
                                    oldPost = (PostData) oldData;
                                if (newData instanceof PostData)
                                    newPost = (PostData) newData;

                                if (null == oldPost || null == newPost) {
                                    return;
                                }

                                // The returned post's Like and LikeCount are copied into the
                                // listed post, and the whole list is redrawn.
                                oldPost.values.put("Like", newPost.values.get("Like"));
                                oldPost.values.put("LikeCount", newPost.values.get("LikeCount"));
                                notifyDataSetChanged();
                            }
                        });
                    } else {
                        fragmentRef.get().showLoginPrompt();
                    }
                    break;
                case R.id.view_reply:
                    if (fragmentRef.get().isLoggedIn()) {
                        // ready to start comment.
                        fragmentRef.get().openCommentDialog(post);
                    } else {
                        fragmentRef.get().showLoginPrompt();
                    }
                    break;
                case R.id.ll_share:
                    if (fragmentRef.get().isLoggedIn()) {
                        // The keyed tag gives handleShareClick the image container it checks for.
                        fragmentRef.get().handleShareClick(post, (View) v.getTag(R.id.view_post_image_text));
                    } else {
                        fragmentRef.get().showLoginPrompt();
                    }
                    break;
                case R.id.iv_post_image:
                    // Tapping a post image opens the profile screen with that picture.
                    fragmentRef.get().openProfile(post);
                    break;
                case R.id.iv_report_abuse_post:
                    // The post is marked reported in the view model before the report task starts,
                    // and the task sends the view model's report URL.
                    fragmentRef.get().viewModel.report(post);
                    new ReportPostTask(fragmentRef.get().getActivity(), fragmentRef.get().viewModel.getReportUrl(), fragmentRef.get().contentView).execute();
                    break;
                case R.id.tv_post_text:
                    // The text and the row both open the detail screen, passing whether sharing is
                    // shown.
                    fragmentRef.get().openPostDetail(post,showShare);
                    break;
                default:
                    fragmentRef.get().openPostDetail(post,showShare);
                    break;
            }
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Each row is built from the post layout and set up once with the adapter's color and
            // labels.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_activity_feed_post, parent, false);
            return new PostViewHolder(itemView,textColor,imageLabel,shareLabel);
        }

        @Override
        public int getItemCount() {
            // Reports 0 once the fragment is gone or its list has been dropped in onDestroyView.
            return (null == fragmentRef.get() || null == fragmentRef.get().posts) ? 0 : fragmentRef.get().posts.size();
        }
    }


    /**
     * asynctask to fetch posts form server.
     * params order: topicId
     */
    private static class PostsLoadTask extends AsyncTask<String, Void, List<PostData>> {
        /**
         * Holds the fragment weakly; the fields below are a snapshot of the request taken when the
         * task is created.
         */
        private WeakReference<ActivityFeedFragment> fragmentRef;
        /**
         * The requested offset; getPage returns it so the start methods can skip duplicates.
         */
        private int page = 0;
        private String sortOrder, hashtag;
        private boolean replaceResults,
                showOrganizers, showSpeakers, showAttendees, showTwitter,showFacebook, more;
        private boolean showProgress;
        private ProgressDialog progressDialog;

        /**
         * Used for topic feeds; hashtag stays null, which makes doInBackground take the topic
         * path.
         */
        private PostsLoadTask(ActivityFeedFragment fragment, int page, String sortOrder,
                              boolean organizer, boolean speaker, boolean attendee, boolean twitter,
                              boolean facebook, boolean replaceResults,boolean showProgress,boolean more) {
            fragmentRef = new WeakReference<ActivityFeedFragment>(fragment);
            this.page = page;
            this.sortOrder = sortOrder;
            this.showOrganizers = organizer;
            this.showSpeakers = speaker;
            this.showAttendees = attendee;
            this.showTwitter = twitter;
            this.showFacebook = facebook;
            this.replaceResults = replaceResults;
            this.showProgress = showProgress;
            this.more = more;
        }

        /**
         * constructor
         * @param fragment fragment to load data
         * @param page page number
         * @param sortOrder sorting order
         * @param hashtag hashtag to search for
         * @param replaceResults whether new and old data should replace or not
         */
        public PostsLoadTask(ActivityFeedFragment fragment,int page, String sortOrder, String hashtag,boolean replaceResults,boolean more) {
            // Used for hashtag feeds. The role and social filters and showProgress stay false, and
            // no progress dialog is shown.
            fragmentRef = new WeakReference<ActivityFeedFragment>(fragment);
            this.page = page;
            this.sortOrder = sortOrder;
            this.replaceResults = replaceResults;
            this.hashtag = hashtag;
            this.more = more;
        }

        @Override
        protected List<PostData> doInBackground(String... params) {
            // Returning null makes onPostExecute return early too, since the fragment is gone.
            if (null == fragmentRef.get()){
                return null;
            }

            // get disable likes setting
            PostData settings = database.Database.findFirst("activityfeedsettings", "eventid", EventSession.getInstance().getEventId());
            // The feed settings are read on each load, and only the value "1" disables likes or
            // comments. The fragment's flags are written from this background thread.
            String data = settings.getOrDefault("disable_likes", "0");
            fragmentRef.get().disableLikes = "1".equals(data);
            data = settings.getOrDefault("disable_comments", "0");
            fragmentRef.get().disableComments = "1".equals(data);


            // The icons are tinted with the overlay color and stored on the fragment on each load,
            // before any row is bound with them.
            int imageColor = localization.StringResources.getColor("actionImageOverlayColor");

            // preload images icons.
            fragmentRef.get().defaultIcon = ViewUtils2.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_message, imageColor);
            fragmentRef.get().twitterIcon = ViewUtils2.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_twitter,imageColor);
            fragmentRef.get().facebookIcon = ViewUtils2.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_facebook,imageColor);
            fragmentRef.get().instagramIcon = ViewUtils2.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_instagram,imageColor);
            fragmentRef.get().speakerIcon = ViewUtils2.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.ic_post_speaker,imageColor);
            fragmentRef.get().attendeeIcon = ViewUtils2.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.ic_post_attendee,imageColor);
            fragmentRef.get().organizerIcon = ViewUtils2.getTintedDrawable(fragmentRef.get().getContext(), R.drawable.icon_activity_news,imageColor);

            List<PostData> result;

            // An empty hashtag means a topic feed, with params[0] as its topicId.
            if (StringUtils.isEmpty(hashtag)){
                result = new PostApi().fetchPosts(fragmentRef.get().getContext(),params[0], sortOrder, String.valueOf(page), showOrganizers, showSpeakers, showAttendees, showFacebook, showTwitter,more);
            }else{
                result = new PostApi().fetchHashtagPosts(fragmentRef.get().getContext(), sortOrder, String.valueOf(page), hashtag, more);
            }


            // Each post is formatted here, in the background, so the adapter only displays values.
            if (result!=null && !result.isEmpty()) {
                for (PostData post : result) {
                    fragmentRef.get().formatPost(post);
                }
            }

            return result;
        }

        /**
         * Read by startPostsLoad and startHashtagLoad to compare offsets.
         */
        public int getPage() {
            return page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built with the fragment's context on the main thread just before the
            // background work starts.
            if (showProgress) {
                if (null == progressDialog) {
                    progressDialog = new ProgressDialog(fragmentRef.get().getContext());
                    progressDialog.setMessage(localization.StringResources.getString("general_alert_message_loading"));
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(List<PostData> result) {
            super.onPostExecute(result);
            // A fragment that has gone receives nothing.
            if (null == fragmentRef.get()){
                return;
            }

            // The dialog is dismissed before the result is shown.
            if (showProgress && null != progressDialog) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
            }


            // replaceResults is the clear flag from the start method, so showPosts either replaces
            // the list or appends to it.
            fragmentRef.get().showPosts(result, replaceResults);


        }

        @Override
        protected void onCancelled(List<PostData> result) {
            // A cancelled load only dismisses its dialog; its result is never shown.
            super.onCancelled(result);

            if (showProgress && null != progressDialog) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * async task to fetch profile of current user. once loaded, it will be
     * set into corresponding views. if failed values will remain same
     */
    private class ProfileLoadTask extends AsyncTask<Void, Void, PostData> {
        /**
         * Held weakly like the other tasks, even though an inner class already refers to its outer
         * fragment.
         */
        private WeakReference<ActivityFeedFragment> fragmentRef;

        /**
         * constructor
         *
         * @param fragment to read data
         */
        public ProfileLoadTask(ActivityFeedFragment fragment) {
            fragmentRef = new WeakReference<ActivityFeedFragment>(fragment);
        }

        @Override
        protected PostData doInBackground(Void... params) {
            // A fragment or context that has gone yields null, which onPostExecute passes on as a
            // missing profile.
            if (null == fragmentRef.get())
                return null;

            Context context = fragmentRef.get().getContext();
            if (null == context)
                return null;

            // The profile is fetched with the application context.
            return new PostApi().fetchProfile(context.getApplicationContext());
        }

        @Override
        protected void onCancelled(PostData postData) {
            // Cancellation has no extra handling, so the header keeps whatever it showed.
            super.onCancelled(postData);
        }

        @Override
        protected void onPostExecute(PostData postData) {
            super.onPostExecute(postData);
            if (null == fragmentRef.get())
                return;

            // A null profile is logged and leaves the header unchanged.
            fragmentRef.get().bindProfileHeader(postData);
        }
    }
}
