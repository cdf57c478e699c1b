/*
 * Builds every navigation intent on TCActivity, carrying a screen id and a title under fixed keys
 * and copying any extras from a caller's intent. The open methods start that intent plainly or for
 * a result, and close and reload act on the activity hosting a fragment. The screen constants are
 * the ids callers pass: fragment class names for screens in this code, short names for the rest.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.melvovio.app.TCActivity;

/**
 * Opens screens. Every method builds one kind of intent: TCActivity with the screen id, the title and the caller's
 * extras. A screen id that names a fragment class of this code opens that fragment; the larger program's other
 * screens get their intent all the same, and TCActivity shows just their title.
 */
public final class Navigator {

    /**
     * TCActivity reads the screen and the title under these keys, so callers must not reuse them
     * for their own extras.
     */
    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_TITLE = "title";

    /**
     * ScreenType has a single value; the open overload that takes it does not read it.
     */
    public enum ScreenType { Activity }

    // Screens this code holds: the id is the fragment's class name.
    public static final String SESSION_DETAIL = "app.agenda.SessionDetailFragment";
    public static final String ASK_QUESTION = "app.answer.AskQuestionFragment";
    public static final String ANSWER = "app.answer.AnswerFragment";
    public static final String LEADERBOARD = "app.leaderboard.LeaderboardFragment";
    /** The topic feed, with its source filter; a hashtag feed is ActivityFeedFragment itself. */
    public static final String ACTIVITY_FEED = "com.melvovio.app.modules.activityFeed1.FeedContentFragment";
    public static final String POST_DETAIL = "com.melvovio.app.modules.activityFeed1.PostDetailFragment";
    public static final String FLOORPLAN = "floorplan.FloorplanFragment";

    // Screens of the larger program.
    public static final String LOGIN = "login";
    public static final String INFO = "info";
    public static final String DETAIL = "attendee_detail";
    public static final String SESSION_ATTENDEES = "session_attendees";
    public static final String PROFILE = "profile";
    public static final String COMMENTS = "comments";
    public static final String LIKES = "likes";
    public static final String QUESTION_LIST = "question_list";
    public static final String NOTES = "notes";
    public static final String REQUEST_DECLINE = "decline";
    public static final String EXHIBITOR_PICKER = "exhibitor_picker";
    public static final String CATEGORY_LIST = "category_list";
    public static final String speakerDetail = "speaker_detail";
    public static final String speakerList = "speaker_list";
    public static final String webView = "web_view";
    public static final String chat = "chat";
    public static final String launcher = "launcher";
    public static final String FORM = "form";

    private Navigator() {
    }

    /** The intent for {@code screen}: TCActivity, the screen id, the title and the caller's extras. */
    public static Intent intentFor(Context context, Intent extras, String screen, String title) {
        Intent intent = new Intent(context, TCActivity.class);
        // The caller's extras go in first, so the screen and title put next replace any extras
        // with the same names.
        if (extras != null && extras.getExtras() != null) intent.putExtras(extras.getExtras());
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    public static void open(Context context, Intent extras, String screen, String title) {
        context.startActivity(intentFor(context, extras, screen, title));
    }

    /** Opens the screen; {@code forResult} starts it for a result with request code 0. */
    public static void open(Context context, Intent extras, String screen, String title, ScreenType type,
                            boolean forResult) {
        // A result is asked for only when the context is an Activity; any other context falls back
        // to a plain start.
        if (forResult && context instanceof Activity) {
            openForResult((Activity) context, extras, screen, title, 0);
        } else {
            open(context, extras, screen, title);
        }
    }

    public static void openForResult(Activity activity, Intent extras, String screen, String title, int requestCode) {
        activity.startActivityForResult(intentFor(activity, extras, screen, title), requestCode);
    }

    /** Closes the fragment's screen. */
    public static void close(Fragment fragment) {
        // A detached fragment has no activity, so nothing happens.
        if (fragment.getActivity() != null) fragment.getActivity().finish();
    }

    /** Shows the fragment's screen anew, with its current arguments. */
    public static void reload(Activity activity, Fragment fragment) {
        ((TCActivity) activity).showScreen(fragment.getClass().getName(), fragment.getArguments());
    }
}
