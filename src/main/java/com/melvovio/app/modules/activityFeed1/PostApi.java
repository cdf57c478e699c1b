/*
 * Every public method builds the shared parameters, the event id and the signed-in user's id, adds
 * its own, sends them through HttpClient to a "feed" path and turns the JSON answer into PostData
 * rows. parse and parseList share row, which copies every non-null value of an object as text. A
 * null body or bad JSON gives null rather than an empty result. Every call blocks on its request,
 * including likePost, which only moves its callback to the main looper after the request returns,
 * so it too must be called off the main thread.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.App;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.HttpClient;
import com.melvovio.app.utils.PostData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import account.CurrentUser;

/**
 * The feed's calls to the event platform's server (through HttpClient). The blocking calls run on the caller's
 * background thread; likePost hands its result to the callback on the main thread. A failed call gives null.
 */
public class PostApi {

    public interface PostCallback {
        void onResult(Object oldData, Object newData);
    }

    /** The event and the signed-in user, sent with every call. */
    private static Map<String, String> params(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("eventid", EventSession.getInstance().getEventId());
        // The id is read through getUser, which also looks up the registrant row on each call.
        params.put("registrantid", CurrentUser.getUser(context).get("id"));
        return params;
    }

    /** The signed-in user's firstname, name and imageurl; null when signed out or on failure. */
    public PostData fetchProfile(Context context) {
        // When signed out, no request is made.
        if (!CurrentUser.isLoggedIn(context)) return null;
        return parse(HttpClient.get(context, "feed/profile", params(context)));
    }

    /**
     * A page of a topic's posts (all topics for none or TOPIC_ID_GENERAL_) from the sources asked for, sorted
     * mostrecent or mostpopular, from {@code offset}. Row 0 holds the page's counts (KEY_POST_COUNT,
     * KEY_POST_SOCIAL_COUNT).
     */
    public List<PostData> fetchPosts(Context context, String topicId, String sort, String offset, boolean organizer,
                                     boolean speaker, boolean attendee, boolean facebook, boolean twitter,
                                     boolean more) {
        Map<String, String> params = params(context);
        params.put("topicid", topicId);
        params.put("sort", sort);
        params.put("offset", offset);
        // Each source filter is sent as "1" or "0" through flag.
        params.put("organizer", flag(organizer));
        params.put("speaker", flag(speaker));
        params.put("attendee", flag(attendee));
        params.put("facebook", flag(facebook));
        params.put("twitter", flag(twitter));
        return parseList(HttpClient.get(context, "feed/posts", params));
    }

    /** A page of the posts with {@code hashtag}, in the same shape as fetchPosts. */
    public List<PostData> fetchHashtagPosts(Context context, String sort, String offset, String hashtag,
                                            boolean more) {
        Map<String, String> params = params(context);
        params.put("hashtag", hashtag);
        params.put("sort", sort);
        params.put("offset", offset);
        // Same path as fetchPosts, with a hashtag in place of the topic and source filters.
        return parseList(HttpClient.get(context, "feed/posts", params));
    }

    /** Likes the post, or takes the like back; the callback gets the post and the server's copy (null on failure). */
    public void likePost(Context context, final PostData post, final PostCallback callback) {
        Map<String, String> params = params(context);
        params.put("postid", post.get("PostId"));
        // The request runs on the calling thread; only the callback is moved to the main thread.
        final PostData result = parse(HttpClient.request(context, "POST", "feed/like", params));
        // The callback gets the post as passed in and the server's answer, which is null when the
        // call or its JSON failed.
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(post, result));
    }

    /** A post just written on the compose screen. Blocking. */
    public PostData createPost(String postId) {
        // Uses the application context from App, so it needs no screen context but does need
        // App.onCreate to have run.
        return getPost(App.getContext(), postId);
    }

    public PostData getPost(Context context, String postId) {
        Map<String, String> params = params(context);
        params.put("postid", postId);
        return parse(HttpClient.get(context, "feed/post", params));
    }

    /** A page of the post's comments, oldest first, from {@code offset}. */
    public List<PostData> getComments(Context context, String postId, String offset) {
        Map<String, String> params = params(context);
        params.put("postid", postId);
        params.put("offset", offset);
        return parseList(HttpClient.get(context, "feed/comments", params));
    }

    /** One row from its JSON object: every value as text (arrays and objects as their JSON); null for no object. */
    public PostData parse(String json) {
        if (json == null) return null;
        try {
            return row(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    private static PostData row(JSONObject object) {
        PostData row = new PostData();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // String.valueOf gives numbers and booleans as text, e.g. 3 as "3", and nested arrays
            // and objects as JSON text. Keys with a JSON null are left out of the row.
            if (!object.isNull(key)) row.put(key, String.valueOf(object.opt(key)));
        }
        return row;
    }

    private static List<PostData> parseList(String json) {
        if (json == null) return null;
        try {
            JSONArray array = new JSONArray(json);
            List<PostData> rows = new ArrayList<>(array.length());
            // getJSONObject throws for an element that is not an object, so the whole list becomes
            // null.
            for (int i = 0; i < array.length(); i++) rows.add(row(array.getJSONObject(i)));
            return rows;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String flag(boolean on) {
        return on ? "1" : "0";
    }
}
