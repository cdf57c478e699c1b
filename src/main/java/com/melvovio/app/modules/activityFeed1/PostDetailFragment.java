/*
 * Shows one activity-feed post with its like, reply and share controls and a paged list of its
 * comments, and lets the user like, comment, share, report and follow the links, mentions and
 * hashtags in the text. onCreate reads the post id from the arguments and starts a LoadPostTask,
 * which reads the feed settings, hands the post to bindPost on the main thread and then hands one
 * page of comments to showComments. Scrolling to the end of the list and pull-to-refresh start
 * further tasks through loadComments, which keeps at most one task in loadTask. Likes and new
 * comments update the shown post and are stored in the updated* fields, which onBackPressed
 * returns to the opening screen as an activity result. The comment adapter and the task hold the
 * fragment through weak references and read its comments list, dateFormat and viewModel fields
 * directly.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import account.CurrentUser;
import database.Database;
import localization.StringResources;
import feedmodel.PostViewModel;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppPreferences.ShareTracker;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.LinkUtils;
import com.melvovio.app.utils.Logging.Logger;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.PostData;
import com.melvovio.app.utils.FragmentUtils;
import com.melvovio.app.utils.ShareTask;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeUtils;
import com.melvovio.app.utils.UrlBuilder;
import com.melvovio.app.utils.InitialsFormatter;
import com.melvovio.app.utils.ViewUtils2;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.app81358135.R;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for the post's own tappable views, which onClick tells apart
 * by view id, and the refresh listener for the pull-to-refresh layout. Comment rows and the post
 * text use their own listeners.
 */
public class PostDetailFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private TextView likeDetailText;
    private ImageView likeDetailIcon;
    private RoundedImageView profileImage;
    private TextView initialText;
    private TextView nameText;
    private MelvovioTextView postText;
    private ImageView postImage;
    private ImageView shareIcon;
    private View likeButton;
    private ImageView likeIcon;
    private TextView likeCountText;
    private View replyButton;
    private ImageView replyIcon;
    private TextView replyCountText;
    private View shareButton;
    private ImageView postTypeIcon;
    private ImageView reportIcon;
    private TextView postTimeText;
    private TextView commentsCountText;
    private RecyclerView commentsRecycler;
    private TextView locationText;
    private View postImageText;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Taken from the hosting activity in onCreate, so it is shared with other fragments of that
     * activity; report is called on it before a ReportDialog is built from its getReportUrl.
     */
    private PostViewModel viewModel;
    /**
     * Parses "TimeStampCreated" values as UTC in the pattern set in onCreate; bindPost checks it
     * for null, and the comment adapter reads it through the fragment.
     */
    private SimpleDateFormat dateFormat;

    private HashMap<String, String> mentionIds;

    /**
     * Both flags are written by LoadPostTask from its background thread before the post is
     * published, so bindPost and bindLikes see the current settings when they run.
     */
    private boolean likesDisabled = false;
    private boolean commentsDisabled = false;
    /**
     * Comes from the "shareEnabled" argument and controls both the share button in bindPost and
     * the share menu item.
     */
    private boolean shareEnabled = false;

    /**
     * Read from the "KEY_EXTRA_DATA" argument; every LoadPostTask is executed with it and
     * analytics events are tagged with it.
     */
    private String postId;
    /**
     * Holds the post to share while the permission dialog is open; onRequestPermissionsResult
     * shares it on a grant and clears it either way.
     */
    private PostData pendingSharePost;

    /**
     * Null until the first bindPost, so click handlers that use it return early while the post is
     * still loading.
     */
    private PostData post;
    /**
     * Backs the comment adapter, which reads this list through its weak reference; null before the
     * first non-empty page and again after onDestroy.
     */
    private List<PostData> comments;

    /**
     * Set in onCreateView and passed to the comment adapter when it is created, so every comment
     * row uses the same colour.
     */
    private int textColor;

    /**
     * Values changed on this screen. onBackPressed returns them to the screen that opened this one.
     */
    private String updatedLikedBy;
    private String updatedReplyCount;
    private String updatedLikeCount;

    /**
     * Armed when a drag starts and cleared when a page load fires, so one drag gesture asks for at
     * most one page.
     */
    private boolean canLoadMore;
    /**
     * Offset of the next comment page, which equals the number of comments already shown; reset to
     * 0 on refresh.
     */
    private int commentOffset = 0;
    /**
     * Scroll metrics refreshed on each downward scroll to decide whether the last row is on
     * screen.
     */
    private int visibleItemCount;
    private int firstVisibleItem;
    private int totalItemCount;
    /**
     * Created lazily by the first non-empty page in showComments; later pages only notify it.
     */
    private CommentsAdapter commentsAdapter;

    /**
     * The only running load task, if any; loadComments cancels or keeps it, and onDestroy cancels
     * it.
     */
    private LoadPostTask loadTask;
    /**
     * Replaced by sharePost, which cancels any share still running before starting a new one.
     */
    private ShareTask.PostLikeTask shareTask;

    /**
     * Requests the page that starts right after the shown comments: with 20 comments shown the
     * offset becomes 20. Before the first page arrives the list is null and nothing is requested.
     */
    private void loadNextComments() {
        if(comments != null) {
            commentOffset = comments.size();
            loadComments(false, false, commentOffset);
        }
    }

    /**
     * Checked before like, comment and share actions; a guest gets the login prompt instead.
     */
    private boolean isLoggedIn() {
        return CurrentUser.isLoggedIn(getContext());
    }

    /**
     * Loads the post (when requested) and a page of comments starting at the given offset.
     */
    private void loadComments(boolean clearPreviousResults, boolean loadPost, int offset) {
        // A paging request for the same offset as the running task is dropped, so several scroll
        // events at the end of the list fetch that page once. With a task at offset 20,
        // loadComments(false, false, 20) returns here, while a refresh with clearPreviousResults
        // true cancels the task and starts a new one.
        if (loadTask != null) {
            if(!clearPreviousResults && offset == loadTask.getOffset()) {
                Logger.log("TC : ActivityFeedFragment", "Skipping ");
                return;
            }
            loadTask.cancel(true);
            loadTask = null;
        }
        // The new task keeps its offset so the next call can compare against it and so its result
        // can decide between replacing and appending.
        loadTask = new LoadPostTask(this, loadPost, offset);
        loadTask.execute(postId);
    }

    /**
     * Called by LoadPostTask on the main thread once the post is fetched; it returns without
     * binding when the post is null or the view is already gone.
     */
    private void bindPost(PostData post) {
        if(post == null || getView() == null) return;

        // Reveals the post content and hides the progress indicator on the first successful bind.
        getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);

        // Kept as the current post so click handlers, mention taps and appendComment work on the
        // same object that is shown.
        this.post = post;

        String firstName = post.values.get("FirstName");
        String lastName = post.values.get("name");
        // "Mentions" is a JSON array of objects with FirstName, name and id. Each object becomes a
        // token of "@" plus first name, "_" and last name, with spaces turned into underscores:
        // FirstName "Mary Jo" and name "Lee" give "@Mary_Jo_Lee", and a last name alone gives
        // "@Lee".
        String mentionsJson = post.values.get("Mentions");
        if(!StringUtils.isEmpty(mentionsJson)) {
            try {
                JSONArray jsonArray = new JSONArray(mentionsJson);
                int length = jsonArray.length();
                if(length > 0) {
                    // Sized to the array; each token maps to its mention id so a tap on the token
                    // can be resolved in openMention.
                    mentionIds = new HashMap<>(length);

                    ArrayList<String> mentions = new ArrayList<>(length);
                    for(int i = 0; i < length; i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        StringBuilder builder = new StringBuilder();

                        String mentionFirstName = object.optString("FirstName");
                        if(!StringUtils.isEmpty(mentionFirstName)) {
                            builder.append("@").append(mentionFirstName);
                        }

                        String mentionLastName = object.optString("name");
                        if(!StringUtils.isEmpty(mentionLastName)) {
                            if(StringUtils.isEmpty(builder.toString())) {
                                builder.append("@");
                            } else {
                                builder.append("_");
                            }
                            builder.append(mentionLastName);
                        }

                        String mention = builder.toString().replaceAll(" ", "_");

                        mentions.add(mention);
                        mentionIds.put(mention, object.optString("id"));
                    }

                    // Mode 5 with these tokens as a custom pattern makes the text view report taps
                    // on them as mode 5, which onLinkClick sends to handleMentionTap.
                    if(!mentions.isEmpty()) {
                        postText.setModeType(5);
                        postText.setCustomPattern(mentions);
                    }
                }
            } catch (JSONException e) {
                // Do nothing
            }
        }

        // Without a profile image URL the poster's initials are shown in place of the picture.
        String profileUrl = post.values.get("imageurl");
        if(StringUtils.isEmpty(profileUrl)) {
            profileImage.setVisibility(View.GONE);
            initialText.setVisibility(View.VISIBLE);
            initialText.setText(StringUtils.getInitials(firstName, lastName));
        } else {
            profileImage.setVisibility(View.VISIBLE);
            initialText.setVisibility(View.GONE);
            ImageLoader.load(profileImage, profileUrl, R.drawable.icon_exhibitors);
        }

        // Taps on the picture area and on the name both go to onClick, which opens the poster's
        // profile for speaker and attendee posts.
        View layoutProfilePicture = getView().findViewById(R.id.ll_profile_picture);
        layoutProfilePicture.setOnClickListener(this);
        layoutProfilePicture.setTag(post);

        // Builds "First Last"; with only a first name it keeps a trailing space, and with neither
        // name it falls back to "UserName".
        StringBuilder nameBuilder = new StringBuilder();
        if(!StringUtils.isEmpty(firstName)) {
            nameBuilder.append(firstName).append(" ");
        }

        if(!StringUtils.isEmpty(lastName)) {
            nameBuilder.append(lastName);
        }

        if(StringUtils.isEmpty(nameBuilder.toString())) {
            String userName = post.getOrDefault("UserName", "");
            if(!StringUtils.isEmpty(userName)) {
                nameBuilder.append(userName);
            }
        }

        nameText.setText(nameBuilder);
        nameText.setOnClickListener(this);
        nameText.setTag(post);

        // The text view is hidden for posts with no text so it takes no space.
        String postTextValue = post.values.get("PostText");
        if(StringUtils.isEmpty(postTextValue)) {
            postText.setVisibility(View.GONE);
        } else {
            postText.setVisibility(View.VISIBLE);
            String cleandHtml = StringUtils.cleanText(postTextValue);
            // Any "&#39;" left after cleanText is shown as a plain apostrophe.
            if(cleandHtml.contains("&#39;")) {
                cleandHtml = cleandHtml.replace("&#39;", "'");
            }
            postText.setText(cleandHtml);
        }

        String postImageLink = "";

        // Only posts of Type "picture" show their "PostImage"; other types keep the image hidden
        // even when a link is present.
        String type = post.values.get("Type");
        if(!StringUtils.isEmpty(type) && "picture".equals(type)) {
            postImageLink = post.values.get("PostImage");
        }

        if(StringUtils.isEmpty(postImageLink)) {
            postImage.setVisibility(View.GONE);
        } else {
            // maxSize is the screen width minus dpToPixels(40); if that call gives 120 on a
            // 1080-pixel-wide screen, maxSize is 960.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int deviceBuffer = InitialsFormatter.dpToPixels(40);
            int maxSize = screenWidth - deviceBuffer;

            postImage.setVisibility(View.VISIBLE);
            String width = post.values.get("width");
            String height = post.values.get("height");
            // Without both dimensions the image is loaded as it is.
            if(StringUtils.isEmpty(width) || StringUtils.isEmpty(height)) {
                ImageLoader.load(postImage, postImageLink);
            }
            else {
                int imageWidth = 0;
                int imageHeight = 0;
                try {
                    imageWidth = Integer.parseInt(width);
                    imageHeight = Integer.parseInt(height);
                } catch (NumberFormatException e) {
                    imageWidth = 0;
                }

                // Landscape images load unchanged, while portrait and square ones are resized to
                // fit a maxSize square: 1200x800 loads as it is, and 600x900 with maxSize 960 is
                // resized.
                if (imageHeight == 0 && imageWidth == 0) {
                    ImageLoader.load(postImage, postImageLink);
                } else if (imageWidth > imageHeight) {
                    ImageLoader.load(postImage, postImageLink);
                } else {
                    ImageLoader.loadImageResized(postImage, postImageLink, maxSize, maxSize);
                }
            }

            // Taps on the image open the picture screen through onClick and openPosterPicture.
            postImage.setTag(post);
            postImage.setOnClickListener(this);
        }

        // The location is stored URL-encoded; "Main%20Hall" is shown as "Main Hall", and a value
        // that fails to decode is shown as stored.
        String location = post.getOrDefault("Location", "");
        if(StringUtils.isEmpty(location)) {
            locationText.setVisibility(View.GONE);
        } else {
            try {
                location = URLDecoder.decode(location, "UTF-8");
            } catch (Exception e) {
                // Do nothing;
            }
            locationText.setVisibility(View.VISIBLE);
            locationText.setText(location);
        }

        // Likes are bound separately so toggleLike can rebind them alone after the server replies.
        bindLikes(post);

        String sourceType = post.values.get("SourceType");
        // The reply button is hidden when comments are disabled for the event or when the post
        // carries no "ReplyCount".
        if(commentsDisabled) {
            replyButton.setVisibility(View.GONE);
        } else {
            String commentsCount = post.values.get("ReplyCount");
            if(StringUtils.isEmpty(commentsCount)) {
                replyButton.setVisibility(View.GONE);
            } else {
                replyButton.setVisibility(View.VISIBLE);

                // Posts imported from facebook, twitter or instagram show the count but cannot be
                // commented on here, so the button is disabled and has no listener.
                switch (null == sourceType ? "" : sourceType) {
                    case "facebook":
                    case "twitter":
                    case "instagram":
                        replyButton.setEnabled(false);
                        replyButton.setOnClickListener(null);
                        break;

                    default:
                        replyButton.setEnabled(true);
                        replyButton.setOnClickListener(this);
                        break;
                }
                replyButton.setTag(post);

                // The reply icon is always drawn faded here, whatever the count.
                replyIcon.setAlpha(0.2f);
                replyCountText.setText(commentsCount);
                // The localized message is formatted with the count so screen readers announce how
                // many users commented.
                replyButton.setContentDescription(String.format(StringResources.getString("activityfeed_message_users_commented"), commentsCount));
                replyIcon.setContentDescription(StringResources.getString("activityfeed_action_comment"));
            }
        }

        // Visible only when the opener passed shareEnabled; taps go to onClick, which checks login
        // before sharing.
        if(shareEnabled) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setTag(post);
            shareButton.setOnClickListener(this);
        }
        else {
            shareButton.setVisibility(View.GONE);
        }

        // Posts without a timestamp, or bound before dateFormat exists, hide the time; a value the
        // pattern cannot parse hides it too.
        String postTime = post.values.get("TimeStampCreated");
        if(StringUtils.isEmpty(postTime) || dateFormat == null) {
            postTimeText.setVisibility(View.GONE);
        } else {
            try {
                Date date = dateFormat.parse(postTime);
                String relativeDate = TimeUtils.formatRelative(date.getTime());
                postTimeText.setVisibility(View.VISIBLE);
                postTimeText.setText(relativeDate);
            } catch (ParseException e) {
                postTimeText.setVisibility(View.GONE);
            }
        }

        // The type icon is tinted with the theme colour; twitter, facebook and instagram posts
        // also get the banner that opens the original post, and unknown or missing sources get the
        // message icon.
        int tintColor = StringResources.getColor("actionImageOverlayColor");
        if(StringUtils.isEmpty(sourceType)) {
            postTypeIcon.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_activity_message, tintColor));
        } else {
            switch (sourceType) {
                case "twitter":
                    postTypeIcon.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_activity_twitter, tintColor));
                    showSocialBanner(sourceType);
                    break;

                case "facebook":
                    postTypeIcon.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_activity_facebook, tintColor));
                    showSocialBanner(sourceType);
                    break;

                case "instagram":
                    postTypeIcon.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_activity_instagram, tintColor));
                    showSocialBanner(sourceType);
                    break;

                case "organizer":
                    postTypeIcon.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_activity_news, tintColor));
                    break;

                case "speaker":
                    postTypeIcon.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.ic_post_speaker, tintColor));
                    break;

                case "attendee":
                    postTypeIcon.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.ic_post_attendee, tintColor));
                    break;

                default:
                    postTypeIcon.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.icon_activity_message, tintColor));
                    break;
            }
        }
    }

    /**
     * Opens the profile screen with the poster's names and picture. When both names are empty,
     * "UserName" is passed as the first name, and the post image is added only for posts of Type
     * "picture".
     */
    private void openPosterPicture(PostData post) {
        Analytics.instance.trackEvent("showpicture", "post", postId);

        String firstName = post.values.get("FirstName");
        String lastName = post.values.get("name");
        if(StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
            firstName = post.getOrDefault("UserName", "");
        }
        String imageLink = "";

        String type = post.values.get("Type");
        if (!StringUtils.isEmpty(type) && "picture".equals(type)) {
            imageLink = post.values.get("PostImage");
        }

        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", firstName);
        intent.putExtra("KEY_LAST_NAME", lastName);
        intent.putExtra("KEY_PROFILE_URL", post.values.get("imageurl"));
        if (!StringUtils.isEmpty(imageLink)) {
            intent.putExtra("KEY_IMAGE_URL", imageLink);
        }
        Navigator.open(getActivity(), intent, Navigator.PROFILE, " ", Navigator.ScreenType.Activity, true);
    }

    /**
     * Opens a new activity feed filtered to the tapped hashtag, marked by the "KEY_SOURCE_HASHTAG"
     * type.
     */
    private void openHashtag(String hashtag) {
        Intent intent = new Intent();
        intent.putExtra("type", "KEY_SOURCE_HASHTAG");
        intent.putExtra("KEY_EXTRA_DATA", hashtag);
        Navigator.open(getActivity(), intent, ActivityFeedFragment.class.getCanonicalName(),
                StringResources.getString("attendee_title_detail"), Navigator.ScreenType.Activity, true);
    }

    /**
     * Appends the tag to the twitter hashtag page address and sends the result through shareLink,
     * which checks for a network first.
     */
    private void openTwitterHashtag(String hashtag) {
        String url = "https://twitter.com/hashtag/" + hashtag;

        if(isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
            ShareTracker.markShareStarted(getContext(), true);

            Intent share = new Intent(Intent.ACTION_VIEW);
            share.setPackage("com.twitter.android");
            share.setData(Uri.parse(url));
            shareLink(url);
        }
        else {
            shareLink(url);
        }
    }

    /**
     * idParts comes from splitting "PostId" on "_": "123_456" gives page "123" and post "456".
     * Fewer than two parts means the address cannot be built and nothing happens; parts after the
     * second are ignored.
     */
    private void openFacebookPost(String[] idParts) {
        if(idParts == null || 2 > idParts.length) {
            return;
        }
        String url = String.format("https://www.facebook.com/%1$s/posts/%2$s", idParts[0], idParts[1]);

        if(isAppInstalled(getContext().getApplicationContext(), "com.facebook.katana")) {
            ShareTracker.markShareStarted(getContext(), true);

            Intent share = new Intent(Intent.ACTION_VIEW);
            share.setPackage("com.facebook.katana");
            share.setData(Uri.parse(url));
            shareLink(url);
        }
        else {
            shareLink(url);
        }
    }

    /**
     * Both the user name and the status id are needed to build the status address; either one
     * empty means nothing happens.
     */
    private  void openTwitterStatus(String userName, String postId) {
        if(StringUtils.isEmpty(userName) || StringUtils.isEmpty(postId)) {
            return;
        }
        String url = String.format("https://twitter.com/%1$s/status/%2$s", userName, postId);

        if(isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
            ShareTracker.markShareStarted(getContext(), true);

            Intent share = new Intent(Intent.ACTION_VIEW);
            share.setPackage("com.twitter.android");
            share.setData(Uri.parse(url));
            shareLink(url);
        }
        else {
            shareLink(url);
        }
    }

    private boolean isAppInstalled(Context context, String packageName){
        return false;
    }

    /**
     * Resolves a tapped mention token to a user id through mentionIds and opens that user's detail
     * screen. An unknown token shows the error toast; a guest returns silently when the login
     * setting is "loginenabled".
     */
    private void openMention(String name, int itemId) {
        String mentionId = mentionIds != null? mentionIds.get(name) : null;
        if(StringUtils.isEmpty(mentionId)) {
            Toast.makeText(getContext(), StringResources.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (!CurrentUser.isLoggedIn(getContext()) && CurrentUser.getLoginSetting(getContext()).equals("loginenabled")) {
            Logger.log("Leaderboard", "No permission for details");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("id", mentionId);
        Navigator.open(getActivity(), intent, Navigator.DETAIL, StringResources
                .getString("attendee_title_detail"));
    }

    /**
     * Opens the facebook post named by this post's "PostId" whatever text was tapped.
     */
    private void openFacebookFromPost(String text) {
        String FBPostId = post.values.get("PostId");
        if(StringUtils.isEmpty(FBPostId)) {
            return;
        }
        String[] idParts = FBPostId.split("_");
        openFacebookPost(idParts);
    }

    /**
     * Opens the twitter status from this post's "UserName" and "PostId".
     */
    private void openTwitterFromPost(String text) {
        String TWPostId = post.values.get("PostId");
        openTwitterStatus(post.values.get("UserName"), TWPostId);
    }

    /**
     * Every outgoing link goes through here: an empty link shows the error toast, no network shows
     * the offline toast, and otherwise the trimmed link is shared through LinkUtils.
     */
    private void shareLink(final String url) {
        if(StringUtils.isEmpty(url)) {
            Toast.makeText(getContext(), StringResources.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (NetworkUtils.isOnline()) {
            LinkUtils.shareText(this, url.trim(), "");
        } else {
            Toast.makeText(getContext(), StringResources.getString("checkin_label_no_internet"), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Opens the comments screen with the screen type and data in the intent extras.
     */
    private void openPostScreen(int type, String pageTitle, String data) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", type);
        intent.putExtra("KEY_EXTRA_DATA", data);
        Navigator.open(getActivity(), intent, Navigator.COMMENTS, pageTitle, Navigator.ScreenType.Activity, true);
    }

    /**
     * Screen type 1 with the post's "PostId" opens the comments screen for this post; a submitted
     * comment comes back through onActivityResult as "KEY_COMMENT_SUCCESS".
     */
    private void openCommentsForPost(PostData post) {
        openPostScreen(1,
                StringResources.getString("activityfeed_action_comment"),
                post.values.get("PostId"));
    }

    /**
     * Opens the list of users who liked the post, given the post's "PostId".
     */
    private void openLikedBy(String data) {
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        intent.putExtra("KEY_EXTRA_DATA", data);
        Navigator.open(getActivity(), intent, Navigator.LIKES, StringResources.getString("activityfeed_title_likedby"), Navigator.ScreenType.Activity, true);
    }

    /**
     * Show the social feed banner under the post header.
     *
     * @param socialSource The source of the social network, e.g. 'twitter' or 'facebook'.
     */
    private void showSocialBanner(String socialSource) {
        if(getView() == null) {
            return;
        }

        View layout = getView().findViewById(R.id.view_on_social);
        layout.setVisibility(View.VISIBLE);

        TextView openButton = layout.findViewById(R.id.tv_social);
        ImageView icon = layout.findViewById(R.id.iv_social);

        layout.setOnClickListener(this);
        // bindPost calls this only for facebook, twitter and instagram, so each call sets the
        // colour, label and icon for its source.
        switch (socialSource) {
            case "facebook":
                layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.facebook));
                openButton.setText(StringResources.getString("news_action_open_facebook"));
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_facebook));
                break;
            case "twitter":
                layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.twitter));
                openButton.setText(StringResources.getString("news_action_open_twitter"));
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_twitter));
                break;
            case "instagram":
                layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.instagram));
                openButton.setText(StringResources.getString("news_action_open_instagram"));
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_instagram));
                break;
        }
    }

    /**
     * Open a post's linked social network.
     */
    private void onSocialBannerClick(PostData post) {
        // The banner is shown for instagram posts too, but only twitter and facebook have a case
        // here, so an instagram banner tap does nothing.
        switch (post.values.get("SourceType")) {
            case "twitter":
                openTwitterFromPost("");
                break;

            case "facebook":
                openFacebookFromPost("");
                break;
        }
    }

    /**
     * Handles taps on hashtags in the post text. Native posts and unknown sources open the in-app
     * hashtag feed, facebook posts open the original post, and twitter posts open the tag's
     * twitter page; empty values and being offline show a toast.
     */
    private void openSocialPost(String value) {
        if(StringUtils.isEmpty(value)) {
            Toast.makeText(getContext(), StringResources.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (NetworkUtils.isOnline()) {
            String sourceType = post.values.get("SourceType");
            if(StringUtils.isEmpty(sourceType)) {
                openHashtag(value);
            } else {
                switch (sourceType) {
                    case "facebook":
                        openFacebookFromPost(value);
                        break;
                    case "twitter":
                        openTwitterHashtag(value);
                        break;
                    default:
                        openHashtag(value);
                }
            }
        } else {
            Toast.makeText(getContext(), StringResources.getString("checkin_label_no_internet"), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * A negative itemId from the text view is treated as an invalid tap.
     */
    private void handleMentionTap(String value, int itemId) {
        if(StringUtils.isEmpty(value) || itemId < 0) {
            Toast.makeText(getContext(), StringResources.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Native posts resolve the mention to a user in the app; facebook and twitter posts open
        // the original post instead, and only when online.
        String sourceType = post.values.get("SourceType");
        if(StringUtils.isEmpty(sourceType)) {
            openMention(value, itemId);
        } else {
            switch (sourceType) {
                case "facebook":
                    if (NetworkUtils.isOnline()) {
                        openFacebookFromPost(value);
                    } else {
                        Toast.makeText(getContext(), StringResources.getString("checkin_label_no_internet"), Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case "twitter":
                    if (NetworkUtils.isOnline()) {
                        openTwitterFromPost(value);
                    } else {
                        Toast.makeText(getContext(), StringResources.getString("checkin_label_no_internet"), Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                default:
                    openMention(value, itemId);
            }
        }
    }

    /**
     * Called with a newly posted comment from the comments screen. It raises the shown reply count
     * by one, appends the comment to the list and records the new count for onBackPressed.
     */
    private void appendComment(String comment) {
        if(post == null) {
            return;
        }

        // Without a reply count the post has no comment UI, so nothing is appended; a count that
        // is not a number stops the update in the catch below.
        String commentCount = post.values.get("ReplyCount");
        if(StringUtils.isEmpty(commentCount)) {
            return;
        }

        try {
            // A count of "4" becomes 5, and the new value is written back into the post so later
            // binds show it.
            int replyCount = Integer.parseInt(commentCount) + 1;
            post.values.put("ReplyCount", String.valueOf(replyCount));
            replyCountText.setText(String.valueOf(replyCount));
            replyIcon.setAlpha(0.2f);

            PostData data = new PostApi().parse(comment);
            List<PostData> dataList = new ArrayList<>();
            dataList.add(data);
            // clearOldData is false, so the new comment is added after those already shown.
            showComments(dataList, false);

            // Read back after the increment, so the caller gets the new total from onBackPressed.
            updatedReplyCount = post.values.get("ReplyCount");
        } catch (NumberFormatException e) {
            // Do nothing
        }
    }

    /**
     * 77 is used both as the permission request code and as the share menu id. The post is kept in
     * pendingSharePost until onRequestPermissionsResult gets the answer.
     */
    private void onShareClick(PostData post) {
        // When a permission is needed, the share waits for onRequestPermissionsResult; otherwise
        // it starts at once.
        if(PermissionUtils.needsPermission(getActivity())) {
            pendingSharePost = post;
            PermissionUtils.requestPermission(getActivity(), 77);
        }
        else {
            sharePost(post);
        }
    }

    /**
     * Builds the post's share address from the event id and "PostId" and starts a ShareTask with
     * the post image link, which is empty for posts not of Type "picture".
     */
    private void sharePost(PostData post) {
        Analytics.instance.trackEvent("share", "post", postId);

        String imageLink = "";

        String type = post.values.get("Type");
        if (!StringUtils.isEmpty(type) && "picture".equals(type)) {
            imageLink = post.values.get("PostImage");
        }

        // Only one share task runs at a time; a new share cancels the previous one.
        if(shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }

        String url = String.format(UrlBuilder.getUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"),
                EventSession.getInstance().getEventId(), post.get("PostId"), "");

        shareTask = new ShareTask.PostLikeTask(this, url, postImageText, post);
        shareTask.execute(imageLink);
    }

    private void openAttendee(String attendeeId) {
        Intent intent = new Intent();
        intent.putExtra("id", attendeeId);
        Navigator.open(getActivity(), intent, Navigator.DETAIL, StringResources.getString("attendee_title_detail"));
    }

    /**
     * Only speaker and attendee posts link to a profile, and only when they carry a
     * "RegistrantId"; other sources ignore the tap.
     */
    private void openPosterProfile(PostData post) {
        String sourceType = post.values.get("SourceType");
        if(StringUtils.isEmpty(sourceType)) {
            return;
        }

        switch (sourceType) {
            case "speaker":
            case "attendee":
                String attendeeId = post.values.get("RegistrantId");
                if(StringUtils.isEmpty(attendeeId)) {
                    return;
                }
                openAttendee(attendeeId);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the like button, the like count and the "liked by" line from the post's Like,
     * LikeCount and LastLike values. Called from bindPost and again from toggleLike after the
     * server answers.
     */
    private void bindLikes(PostData post) {
        String sourceType = post.values.get("SourceType");
        if(likesDisabled) {
            likeButton.setVisibility(View.GONE);
        } else {
            String likeCountValue = post.values.get("LikeCount");
            if(StringUtils.isEmpty(likeCountValue)) {
                likeButton.setVisibility(View.GONE);
            } else {
                likeButton.setVisibility(View.VISIBLE);
                // Imported social posts show their like count but cannot be liked here, so the
                // button is disabled and has no listener.
                switch (null == sourceType ? "" : sourceType) {
                    case "facebook":
                    case "twitter":
                    case "instagram":
                        likeButton.setEnabled(false);
                        likeButton.setOnClickListener(null);
                        break;

                    default:
                        likeButton.setEnabled(true);
                        likeButton.setOnClickListener(this);
                        break;
                }
                likeButton.setTag(post);
                likeCountText.setText(likeCountValue);
                likeButton.setContentDescription(String.format(StringResources.getString("activityfeed_message_users_liked"), likeCountValue));
                likeIcon.setContentDescription(StringResources.getString("general_action_like"));
            }

            String like = post.values.get("Like");
            // A post without a like count keeps its like button hidden.
            likeButton.setVisibility(StringUtils.isEmpty(likeCountValue) ? View.GONE : View.VISIBLE);
            // Like "1" draws the icon at full opacity and "0" or a missing count draws it faded;
            // any other value leaves the current alpha as it is.
            if(StringUtils.isEmpty(likeCountValue) || "0".equals(like)) {
                likeIcon.setAlpha(0.2f);
            } else if("1".equals(like)) {
                likeIcon.setAlpha(1f);
            }

            // The detail line below is looked up in the fragment's view, which is gone after the
            // view is destroyed.
            if(getView() == null) return;

            if (StringUtils.isEmpty(likeCountValue)) {
                getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
            } else {
                String lastLike = post.values.get("LastLike");
                int likeInt = 0;
                try {
                    // A count that is not a number stays 0, which hides the detail line below.
                    likeInt = Integer.valueOf(likeCountValue);
                } catch (NumberFormatException e) {
                    // do nothing
                }

                // The line needs at least one like and a "LastLike" name. With LikeCount "3" and
                // LastLike "Sam" it reads "Sam" plus the localized "and", 2 and "others"; with a
                // count of 1 it shows the name alone.
                if (likeInt <= 0 || StringUtils.isEmpty(lastLike)) {
                    getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.view_detail).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.view_detail_separator).setVisibility(View.VISIBLE);

                    StringBuilder builder = new StringBuilder();
                    builder.append(lastLike);
                    int extra = likeInt - 1;
                    if (extra > 0) {
                        builder.append(" ")
                                .append(StringResources.getString("activityfeed_label_and"))
                                .append(" ")
                                .append(extra)
                                .append(" ")
                                .append(StringResources.getString("activityfeed_label_others"));
                    }

                    likeDetailText.setText(builder.toString());
                    // Tapping the line opens the list of users who liked the post.
                    likeDetailText.setOnClickListener(this);
                }
            }
        }
    }

    /**
     * Adds a page of comments to the list, replacing it when clearOldData is true. A null or empty
     * page returns at once, so an empty refresh result keeps the comments already shown.
     */
    private void showComments(List<PostData> list, boolean clearOldData) {
        if(list == null || list.isEmpty()) {
            return;
        }

        commentsCountText.setVisibility(View.VISIBLE);

        if(comments == null) {
            comments = new ArrayList<>();
        }

        if(clearOldData) {
            comments.clear();
        }
        comments.addAll(list);

        // The adapter reads the fragment's list itself, so creating it on the first page is enough
        // to show those rows; later pages only notify it.
        if(commentsAdapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            commentsRecycler.setLayoutManager(layoutManager);
            // Nested scrolling is turned off on the comment list.
            commentsRecycler.setNestedScrollingEnabled(false);
            commentsAdapter = new CommentsAdapter(this, textColor);
            commentsRecycler.setAdapter(commentsAdapter);
            // Load the next page of comments once the user scrolls to the end of the list.
            commentsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // canLoadMore is set again only when a new drag starts. It is cleared when a
                    // load fires, so one drag asks for at most one page.
                    if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        canLoadMore = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Only downward scrolls are checked. With the first visible row at 15, 5 rows
                    // on screen and 20 rows in total, 15 + 5 >= 20 and the next page is requested.
                    if(dy > 0) {
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        totalItemCount = layoutManager.getItemCount();
                        visibleItemCount = layoutManager.getChildCount();

                        if ((canLoadMore) && ((firstVisibleItem + visibleItemCount) >= totalItemCount)) {
                            canLoadMore = false;
                            loadNextComments();
                        }
                    }
                }
            });
        } else {
            commentsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments postId stays null, which the check below treats like an empty id.
        if(getArguments() != null) {
            postId = getArguments().getString("KEY_EXTRA_DATA", "");
            shareEnabled = getArguments().getBoolean("shareEnabled", false);
        }
        // There is nothing to show without a post id, so the hosting activity is finished and no
        // load starts.
        if(StringUtils.isEmpty(postId)) {
            Logger.log("TC : ActivityFeedFragment", "Detail screen data not available");
            getActivity().finish();
            return;
        }

        Analytics.instance.trackScreen("post", postId, "postDetail");

        enableBackButton(true);
        setHasOptionsMenu(true);

        // The view model comes from the activity scope, not the fragment, so reports go through
        // the activity's shared instance.
        viewModel = ViewModelProviders.of(getActivity())
                .get(PostViewModel.class);
        // Post timestamps are parsed in English and UTC so parsing does not depend on the device
        // locale or time zone.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The first load starts before the view is created; its results arrive later on the main
        // thread, and bindPost returns early if no view exists yet.
        loadComments(true, true, commentOffset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.layout_post_detail, container, false);

        likeDetailText = baseView.findViewById(R.id.tv_like_detail);
        likeDetailIcon = baseView.findViewById(R.id.iv_like_detail);
        profileImage = baseView.findViewById(R.id.iv_profile_picture);
        initialText = baseView.findViewById(R.id.tv_initial);
        nameText = baseView.findViewById(R.id.tv_name);
        postText = baseView.findViewById(R.id.tv_post_text);
        postImage = baseView.findViewById(R.id.iv_post_image);
        likeButton = baseView.findViewById(R.id.view_like);
        likeIcon = baseView.findViewById(R.id.iv_like);
        likeCountText = baseView.findViewById(R.id.tv_like);
        replyButton = baseView.findViewById(R.id.view_reply);
        replyIcon = baseView.findViewById(R.id.iv_reply);
        replyCountText = baseView.findViewById(R.id.tv_reply);
        shareIcon = baseView.findViewById(R.id.iv_share);
        shareButton =baseView.findViewById(R.id.ll_share);
        postTypeIcon = baseView.findViewById(R.id.iv_post_type);
        reportIcon = baseView.findViewById(R.id.iv_report_abuse_post);
        postTimeText = baseView.findViewById(R.id.tv_post_time);
        commentsCountText = baseView.findViewById(R.id.tv_comments);
        commentsRecycler = baseView.findViewById(R.id.rv_comments);
        locationText = baseView.findViewById(R.id.tv_location);
        postImageText = baseView.findViewById(R.id.view_post_image_text);
        swipeRefresh = baseView.findViewById(R.id.view_swipe_refresh);

        // Modes 4, 2 and 0 set here, plus mode 5 set in bindPost for mentions, are the values
        // onLinkClick switches on.
        postText.setModeType(4);
        postText.setModeType(2);
        postText.setModeType(0);

        postText.setClickListener(new MelvovioTextView.ClickListener() {
            @Override
            public void onLinkClick(Context context, int mode, String itemName, int itemId, int adapterPosition) {
                if(StringUtils.isEmpty(itemName)) {
                    Toast.makeText(context, StringResources.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Mode 0 taps go to openSocialPost, mode 2 to shareLink, mode 4 open the link
                // directly, and mode 5 go to handleMentionTap; any other mode is ignored.
                switch (mode) {
                    case 0:
                        // Drop the leading '#'
                        openSocialPost(itemName.trim().substring(1));
                        break;
                    case 2:
                        shareLink(itemName);
                        break;
                    case 4:
                        LinkUtils.openLink(getActivity(), itemName.trim());
                        break;
                    case 5:
                        handleMentionTap(itemName.trim(), itemId);
                        break;
                }
            }
        });

        // Fonts are applied to the whole inflated layout before the text colours below are set.
        ViewUtils2.applyFonts((ViewGroup) baseView);

        // The colour read here is also handed to the comment adapter when it is first created.
        textColor = StringResources.getColor("textcolor");
        initialText.setTextColor(textColor);
        nameText.setTextColor(textColor);
        postText.setTextColor(textColor);
        likeCountText.setTextColor(textColor);
        replyCountText.setTextColor(textColor);
        postTimeText.setTextColor(textColor);
        commentsCountText.setTextColor(textColor);
        locationText.setTextColor(textColor);

        // The image gets its listener here as well as in bindPost, so taps on it reach onClick.
        postImage.setOnClickListener(this);

        String imageDescription = StringResources.getString("general_label_image");
        profileImage.setContentDescription(imageDescription);
        postImage.setContentDescription(imageDescription);
        postTypeIcon.setContentDescription(imageDescription);
        shareIcon.setContentDescription(StringResources.getString("general_action_share"));

        reportIcon.setContentDescription(imageDescription);
        reportIcon.setOnClickListener(this);
        return baseView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.parseColor("#eeeeee"));

        // The "liked by" icon and text use the same tint colour as the post type icon.
        int tintColor = StringResources.getColor("actionImageOverlayColor");
        likeDetailText.setTextColor(tintColor);
        likeDetailIcon.setImageDrawable(ViewUtils2.getTintedDrawable(getContext(), R.drawable.liked, tintColor));

        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentUtils.setTracking(this, FragmentUtils.trackingInfo("103", "detail", postId));
    }

    /**
     * Only request code 0 with RESULT_OK is handled. A "KEY_COMMENT_SUCCESS" result carries the
     * new comment in "KEY_EXTRA_DATA", which appendComment adds to the list; results with an empty
     * type or data are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(0 == requestCode && Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return;
            }
            String type = data.getStringExtra("type");
            String extraData = data.getStringExtra("KEY_EXTRA_DATA");

            if (StringUtils.isEmpty(type) || StringUtils.isEmpty(extraData)) {
                return;
            }

            if ("KEY_COMMENT_SUCCESS".equals(type)) {
                appendComment(extraData);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share item exists only when shareEnabled is set, so its id never reaches
        // onOptionsItemSelected otherwise.
        if(shareEnabled) {
            MenuItem shareItem = menu.add(Menu.NONE, 77, 0, StringResources.getString("general_action_share"));
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(ViewUtils2.getTintedDrawable(getActivity(), R.drawable.ic_holo_share, StringResources.getColor("navigationColor")));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 77 is only added by onCreateOptionsMenu when sharing is enabled. Before the post has loaded, the tap
        // does nothing. super.onOptionsItemSelected always runs afterwards.
        switch (item.getItemId()) {
            case 77:
            {
                if(post == null) {
                    return super.onOptionsItemSelected(item);
                }

                if(isLoggedIn()) {
                    onShareClick(post);
                } else {
                    showLoginPrompt();
                }
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the share request code 77 is handled. A grant shares the pending post; a denial drops
     * the share without a message, and the pending post is cleared in both cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(77 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sharePost(pendingSharePost);
            }
            pendingSharePost = null;
        }
    }

    /**
     * A result is set only when a like or comment changed something here, and each extra is added
     * only when its value is non-empty, so the opening screen can update just what changed.
     */
    @Override
    public boolean onBackPressed() {
        if(!StringUtils.isEmpty(updatedLikeCount) || !StringUtils.isEmpty(updatedReplyCount) || !StringUtils.isEmpty(updatedLikedBy)) {
            Intent intent = new Intent();
            intent.putExtra("type", "KEY_UPDATE_POST");
            if(!StringUtils.isEmpty(updatedLikeCount)) {
                intent.putExtra("KEY_LIKE_COUNT", updatedLikeCount);
            }
            if(!StringUtils.isEmpty(updatedReplyCount)) {
                intent.putExtra("KEY_COMMENT_COUNT", updatedReplyCount);
            }
            if(!StringUtils.isEmpty(updatedLikedBy)) {
                intent.putExtra("KEY_POST_LIKED_BY_USER", updatedLikedBy);
            }
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
        return super.onBackPressed();
    }

    /**
     * Cancelling the load stops its results from reaching a destroyed fragment, and clearing
     * comments makes the adapter report zero rows.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        comments = null;
    }

    /**
     * Dispatches taps by view id. The like, reply, share, name and profile branches return while
     * the post is still null, because they all work on the loaded post.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_on_social:
                onSocialBannerClick(post);
                break;
            case R.id.view_like:
            {
                if(post == null) {
                    return;
                }

                // Liking, commenting and sharing need a logged-in user; guests get the login
                // prompt.
                if(isLoggedIn()) {
                    toggleLike(post);
                } else {
                    showLoginPrompt();
                }
            }
            break;
            case R.id.view_reply:
            {
                if(post == null) {
                    return;
                }

                if(isLoggedIn()) {
                    openCommentsForPost(post);
                } else {
                    showLoginPrompt();
                }
            }
            break;
            case R.id.tv_like_detail:
            {
                if(post == null) {
                    return;
                }

                openLikedBy(post.values.get("PostId"));
            }
            break;
            case R.id.iv_post_image:
            {
                openPosterPicture(post);
            }
            break;
            case R.id.ll_profile_picture:
            case R.id.tv_name:
                if(post == null) {
                    return;
                }

                openPosterProfile(post);
                break;

            case R.id.ll_share:
            {
                if(post == null) {
                    return;
                }

                if(isLoggedIn()) {
                    onShareClick(post);
                } else {
                    showLoginPrompt();
                }
            }
            break;
            case R.id.iv_report_abuse_post:
                // The post is handed to the view model before the dialog is built with its report
                // URL.
                viewModel.report(post);
                new ReportDialog(getActivity(), viewModel.getReportUrl(),contentView).show();
                break;
        }
    }

    /**
     * Sends a like toggle for the post when online, merges the server's like values into the shown
     * post and rebinds the like controls. Offline it only shows a toast.
     */
    private void toggleLike(final PostData post) {
        if(!NetworkUtils.isOnline()) {
            Toast.makeText(getContext(), StringResources.getString("checkin_label_no_internet"), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Only the like fields from the server copy are merged into the shown post, so the rest of
        // the local post is kept. The returned values are also stored so onBackPressed can pass them back.
        likeInBackground(getContext().getApplicationContext(), post, new PostApi.PostCallback() {
            @Override
            public void onResult(Object oldData, Object newData) {
                // Either value missing or not a PostData means there is nothing to merge, and the
                // shown likes stay as they were.
                if(oldData == null || newData == null) return;

                PostData localData = null;
                if(oldData instanceof PostData) {
                    localData = (PostData) oldData;
                }

                PostData serverData = null;
                if(newData instanceof PostData) {
                    serverData = (PostData) newData;
                }

                if(localData == null || serverData == null) {
                    return;
                }

                //Only update the like values
                localData.values.put("Like", serverData.values.get("Like"));
                localData.values.put("LikeCount", serverData.values.get("LikeCount"));
                localData.values.put("LastLike", serverData.values.get("LastLike"));

                // Stored for onBackPressed so the opening screen can show the new like state and
                // count.
                updatedLikedBy = serverData.values.get("Like");
                updatedLikeCount = serverData.values.get("LikeCount");
                bindLikes(localData);
            }
        });
    }

    /**
     * Each call starts a new plain thread that runs PostApi.likePost with the callback, so quick
     * repeated taps send separate requests.
     */
    private void likeInBackground(final Context context, final PostData post, final PostApi.PostCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new PostApi().likePost(context, post, callback);
            }
        }).start();
    }

    /**
     * Reloads the post and the first page of comments; offset 0 makes the result replace the list.
     * The refresh indicator is stopped right away rather than when the load ends.
     */
    @Override
    public void onRefresh() {
        commentOffset = 0;
        loadComments(true, true, commentOffset);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Looks up the row views once per row and applies fonts and the text colour, with links in the
     * comment drawn in blue.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        private TextView timeText;
        private RoundedImageView profileImage;
        private TextView initialText;
        private TextView nameText;
        private TextView commentText;
        private ImageView reportIcon;

        public CommentViewHolder(View itemView, int textColor) {
            super(itemView);

            timeText = itemView.findViewById(R.id.tv_comment_time);
            profileImage = itemView.findViewById(R.id.iv_comment_user_profile_picture);
            initialText = itemView.findViewById(R.id.tv_comment_user_initial);
            nameText = itemView.findViewById(R.id.tv_comment_user_name);
            commentText = itemView.findViewById(R.id.tv_comment);
            reportIcon = itemView.findViewById(R.id.image_view_show_report_dialog_comments);
            ViewUtils2.applyFonts((ViewGroup) itemView);
            timeText.setTextColor(textColor);
            initialText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            commentText.setTextColor(textColor);
            commentText.setLinkTextColor(Color.BLUE);
        }
    }

    /**
     * Displays the fragment's comments list, reached through a weak reference so the adapter does
     * not keep a destroyed fragment alive.
     */
    private static class CommentsAdapter extends RecyclerView.Adapter<CommentViewHolder> {
        private WeakReference<PostDetailFragment> fragmentRef;
        private int textColor;

        /**
         * The text colour is passed in at creation, so every row uses the colour read in onCreateView.
         */
        private CommentsAdapter(PostDetailFragment fragment, int color) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = color;
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_post_comment_item, viewGroup, false);
            return new CommentViewHolder(itemView, textColor);
        }

        @Override
        public void onBindViewHolder(CommentViewHolder viewHolder, int position) {
            // With the fragment gone there is no list to read, so the row keeps whatever it showed
            // before.
            if(fragmentRef.get() == null) return;

            final PostData comment = fragmentRef.get().comments.get(position);
            String firstName = comment.values.get("FirstName");
            String lastName = comment.values.get("name");
            String userImageUrl = comment.values.get("imageurl");
            // Comment rows follow the same rules as the post header: initials without an image
            // URL, and "First Last" falling back to "UserName".
            if(StringUtils.isEmpty(userImageUrl)) {
                viewHolder.profileImage.setVisibility(View.GONE);
                viewHolder.initialText.setVisibility(View.VISIBLE);
                viewHolder.initialText.setText(StringUtils.getInitials(firstName, lastName));
            } else {
                viewHolder.profileImage.setVisibility(View.VISIBLE);
                viewHolder.initialText.setVisibility(View.GONE);
                if(fragmentRef.get() != null) {
                    ImageLoader.load(viewHolder.profileImage, userImageUrl, R.drawable.icon_exhibitors);
                }
            }

            StringBuilder nameBuilder = new StringBuilder();
            if(!StringUtils.isEmpty(firstName)) {
                nameBuilder.append(firstName).append(" ");
            }

            if(!StringUtils.isEmpty(lastName)) {
                nameBuilder.append(lastName);
            }

            if(StringUtils.isEmpty(nameBuilder.toString())) {
                String userName = comment.getOrDefault("UserName", "");
                if(!StringUtils.isEmpty(userName)) {
                    nameBuilder.append(userName);
                }
            }
            viewHolder.nameText.setText(nameBuilder);

            String commentValue = comment.values.get("PostText");
            if(StringUtils.isEmpty(commentValue)) {
                viewHolder.commentText.setVisibility(View.GONE);
            } else {
                viewHolder.commentText.setVisibility(View.VISIBLE);
                // The cleaned text is set first and then passed to linkify so links in it become
                // tappable.
                String strippedText = StringUtils.cleanText(commentValue);
                viewHolder.commentText.setText(strippedText);
                ViewUtils2.linkify(viewHolder.commentText, strippedText);
            }

            String postTime = comment.values.get("TimeStampCreated");
            if(StringUtils.isEmpty(postTime)) {
                viewHolder.timeText.setVisibility(View.GONE);
            } else {
                viewHolder.timeText.setVisibility(View.VISIBLE);
                // The raw timestamp is shown first and replaced by relative text once it parses; a
                // value that fails to parse hides the time.
                viewHolder.timeText.setText(postTime);

                if(fragmentRef.get() != null) {
                    try {
                        Date date = fragmentRef.get().dateFormat.parse(postTime);
                        String relativeDate = TimeUtils.formatRelative(date.getTime());
                        viewHolder.timeText.setVisibility(View.VISIBLE);
                        viewHolder.timeText.setText(relativeDate);
                    } catch (ParseException e) {
                        viewHolder.timeText.setVisibility(View.GONE);
                    }
                }
            }

            // A new listener is set on each bind so the report always names the comment now shown
            // in this row.
            viewHolder.reportIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragmentRef.get().viewModel.report(comment);
                    new ReportDialog(fragmentRef.get().getActivity(), fragmentRef.get().viewModel.getReportUrl(),fragmentRef.get().contentView).show();
                }
            });
        }

        /**
         * The row count is the fragment's list size, or 0 while the list is null or the fragment
         * is gone.
         */
        @Override
        public int getItemCount() {
            // The list is read straight from the fragment, so onDestroy setting comments to null empties
            // the adapter.
            if(fragmentRef.get() != null && fragmentRef.get().comments != null) {
                return fragmentRef.get().comments.size();
            }
            return 0;
        }
    }

    /**
     * Fetches the feed settings, the post and one page of comments off the main thread. The
     * fragment is held weakly, so a closed screen makes every step return early. loadPost decides
     * whether the post itself is fetched: paging calls pass false and load comments only.
     */
    private static class LoadPostTask extends AsyncTask<String, PostData, List<PostData>> {
        private WeakReference<PostDetailFragment> fragmentRef;
        private boolean loadPost;
        private int offset;

        private LoadPostTask(PostDetailFragment fragment, boolean loadPost, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.loadPost = loadPost;
            this.offset = offset;
        }

        @Override
        protected List<PostData> doInBackground(String... params) {
            if(fragmentRef.get() == null) return null;

            // Reads the activity-feed settings row for the current event; "1" in disable_likes or
            // disable_comments turns that feature off, and a missing value counts as "0".
            PostData data = Database.findFirst("activityfeedsettings", "eventid", EventSession.getInstance().getEventId());
            String likesDisabled = data.getOrDefault("disable_likes", "0");
            fragmentRef.get().likesDisabled = "1".equals(likesDisabled);
            String commentsDisabled = data.getOrDefault("disable_comments", "0");
            fragmentRef.get().commentsDisabled = "1".equals(commentsDisabled);

            // publishProgress sends the post to onProgressUpdate on the main thread, so the post
            // is shown while its comments are still being fetched; paging runs skip this step.
            if(loadPost) {
                publishProgress(new PostApi().getPost(fragmentRef.get().getContext().getApplicationContext(), params[0]));
            }

            // A cancelled task stops before the comments request.
            if (isCancelled()) return null;

            // The offset is sent as a string and selects which page of comments the server
            // returns.
            return new PostApi().getComments(fragmentRef.get().getContext().getApplicationContext(), params[0], String.valueOf(offset));
        }

        /**
         * Read by loadComments to drop a paging request for the page this task is already loading.
         */
        public int getOffset() {
            return offset;
        }

        @Override
        protected void onProgressUpdate(PostData... data) {
            super.onProgressUpdate(data);

            // No fragment or no post means nothing to bind; the failure is only logged.
            if(fragmentRef.get() == null || data[0] == null) {
                Logger.log("TC: ActivityFeedFragment", "Post Details UI Or Details not available");
                return;
            }

            fragmentRef.get().bindPost(data[0]);
        }

        @Override
        protected void onPostExecute(List<PostData> comments) {
            super.onPostExecute(comments);

            if(fragmentRef.get() == null) {
                Logger.log("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }

            // Offset 0 marks a first load or a refresh, so the list is replaced; any other offset
            // appends the page.
            fragmentRef.get().showComments(comments, offset == 0);
        }

        @Override
        protected void onCancelled(List<PostData> results) {
            super.onCancelled(results);

            if(fragmentRef.get() == null) {
                Logger.log("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }

            // Results of a cancelled run take the same path; showComments ignores null, which
            // doInBackground returns when it stops at the isCancelled check.
            fragmentRef.get().showComments(results, offset == 0);
        }
    }
}
