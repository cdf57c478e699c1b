/*
 * STUB (part of the event server stand-in, see EventServer). The activity feed: posts, likes per user, comments and
 * reports, kept in the data's "posts" and "reports" arrays; the users are the data's "registrants".
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One handler per call (all take eventid and the caller's registrantid):
 * GET /feed/profile: the caller's firstname, name, imageurl.
 * GET /feed/posts?sort=mostrecent|mostpopular&offset=N[&topicid=T|&hashtag=H][&organizer=0|1...]: a header row
 * (KEY_POST_COUNT posts in this page, KEY_POST_SOCIAL_COUNT of them from twitter, facebook or instagram), then up to
 * PAGE_SIZE posts from the offset; an empty array when there are none. A topic of "" or TOPIC_ID_GENERAL_ means
 * all topics. A source flag of 0 leaves out that source's posts (organizer, speaker, attendee, twitter, facebook);
 * other sources always show.
 * GET /feed/post?postid=P: one post. POST /feed/like?postid=P: likes the post, or takes the like back; the post.
 * GET /feed/comments?postid=P&offset=N: up to COMMENT_PAGE comments, oldest first.
 * POST /feed/report?postid=P[&commentid=C]: records the report.
 * A post in the data: id, eventid, topicid, authorid, firstname, name, username, imageurl, source, text, type
 * ("picture"), image, width, height, location, time ("yyyy-MM-dd HH:mm:ss" UTC), mentions [{id, firstname, name}],
 * likes [registrant ids, oldest first], comments [{id, authorid, firstname, name, username, imageurl, text, time}].
 */
class Feed implements EventServer.Handler {

    static final int PAGE_SIZE = 25;
    static final int COMMENT_PAGE = 10;
    private static final List<String> FILTERED = List.of("organizer", "speaker", "attendee", "twitter", "facebook");
    private static final List<String> SOCIAL = List.of("twitter", "facebook", "instagram");

    private final String call;

    Feed(String call) {
        this.call = call;
    }

    @Override
    public Object handle(EventServer server, EventServer.Request request) throws JSONException {
        String user = request.param("registrantid");
        switch (call) {
            case "profile": {
                JSONObject registrant = registrant(server, user);
                if (registrant == null) throw new IllegalArgumentException("unknown registrant " + user);
                return new JSONObject().put("firstname", registrant.optString("firstname"))
                        .put("name", registrant.optString("name")).put("imageurl", registrant.optString("imageurl"));
            }
            case "posts":
                return page(server, request, user);
            case "post":
                return row(server, post(server, request.param("postid")), user);
            case "like": {
                if (user == null || user.isEmpty()) throw new IllegalArgumentException("not signed in");
                JSONObject post = post(server, request.param("postid"));
                JSONArray likes = EventServer.array(post, "likes");
                int at = indexOf(likes, user);
                if (at >= 0) likes.remove(at); else likes.put(user);
                return row(server, post, user);
            }
            case "comments": {
                JSONObject post = post(server, request.param("postid"));
                JSONArray comments = EventServer.array(post, "comments");
                JSONArray page = new JSONArray();
                int from = Math.max(0, request.intParam("offset", 0));
                for (int i = from; i < comments.length() && i < from + COMMENT_PAGE; i++) {
                    JSONObject comment = comments.getJSONObject(i);
                    page.put(author(comment).put("PostId", post.optString("id")).put("CommentId", comment.optString("id"))
                            .put("PostText", comment.optString("text")).put("TimeStampCreated", comment.optString("time")));
                }
                return page;
            }
            case "report": {
                JSONObject post = post(server, request.param("postid"));
                JSONObject report = new JSONObject().put("postid", post.optString("id"))
                        .put("commentid", request.param("commentid")).put("registrantid", user);
                if (!server.data.has("reports")) server.data.put("reports", new JSONArray());
                server.data.getJSONArray("reports").put(report);
                return new JSONObject().put("reported", true);
            }
            default:
                throw new IllegalArgumentException("unknown call " + call);
        }
    }

    private static JSONArray page(EventServer server, EventServer.Request request, String user) throws JSONException {
        String eventId = request.param("eventid");
        String topic = request.param("topicid");
        String hashtag = request.param("hashtag");
        Pattern tag = hashtag == null ? null
                : Pattern.compile("#" + Pattern.quote(hashtag) + "(?![\\p{L}\\p{N}_])", Pattern.CASE_INSENSITIVE);
        boolean allTopics = topic == null || topic.isEmpty() || "TOPIC_ID_GENERAL_".equals(topic);
        List<JSONObject> shown = new ArrayList<>();
        JSONArray posts = EventServer.array(server.data, "posts");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            String source = post.optString("source").toLowerCase(Locale.ROOT);
            if (eventId != null && post.has("eventid") && !eventId.equals(post.optString("eventid"))) continue;
            if (tag != null ? !tag.matcher(post.optString("text")).find()
                    : !allTopics && !topic.equals(post.optString("topicid"))) continue;
            if (FILTERED.contains(source) && "0".equals(request.param(source))) continue;
            shown.add(post);
        }
        Comparator<JSONObject> recent = Comparator.comparing((JSONObject p) -> p.optString("time")).reversed();
        shown.sort("mostpopular".equals(request.param("sort"))
                ? Comparator.comparingInt((JSONObject p) -> -EventServer.array(p, "likes").length()).thenComparing(recent)
                : recent);
        int from = Math.max(0, request.intParam("offset", 0));
        JSONArray page = new JSONArray().put(new JSONObject());
        int social = 0;
        for (int i = from; i < shown.size() && i < from + PAGE_SIZE; i++) {
            if (SOCIAL.contains(shown.get(i).optString("source"))) social++;
            page.put(row(server, shown.get(i), user));
        }
        if (page.length() == 1) return new JSONArray();
        page.getJSONObject(0).put("KEY_POST_COUNT", String.valueOf(page.length() - 1))
                .put("KEY_POST_SOCIAL_COUNT", String.valueOf(social));
        return page;
    }

    /** A post as the app reads it, with its counts and whether {@code user} likes it. */
    private static JSONObject row(EventServer server, JSONObject post, String user) throws JSONException {
        JSONArray likes = EventServer.array(post, "likes");
        JSONArray mentions = new JSONArray();
        JSONArray mentioned = EventServer.array(post, "mentions");
        for (int i = 0; i < mentioned.length(); i++) {
            JSONObject mention = mentioned.getJSONObject(i);
            mentions.put(new JSONObject().put("FirstName", mention.optString("firstname"))
                    .put("name", mention.optString("name")).put("id", mention.optString("id")));
        }
        String lastLike = "";
        if (likes.length() > 0) {
            JSONObject liker = registrant(server, likes.getString(likes.length() - 1));
            if (liker != null) lastLike = (liker.optString("firstname") + " " + liker.optString("name")).trim();
        }
        return author(post).put("PostId", post.optString("id"))
                .put("PostText", post.optString("text"))
                .put("TimeStampCreated", post.optString("time"))
                .put("Type", post.optString("type"))
                .put("PostImage", post.optString("image"))
                .put("width", post.optString("width"))
                .put("height", post.optString("height"))
                .put("Location", URLEncoder.encode(post.optString("location"), StandardCharsets.UTF_8))
                .put("SourceType", post.optString("source"))
                .put("LikeCount", String.valueOf(likes.length()))
                .put("Like", user != null && indexOf(likes, user) >= 0 ? "1" : "0")
                .put("LastLike", lastLike)
                .put("ReplyCount", String.valueOf(EventServer.array(post, "comments").length()))
                .put("Mentions", mentions.toString());
    }

    private static JSONObject author(JSONObject item) throws JSONException {
        return new JSONObject().put("FirstName", item.optString("firstname")).put("name", item.optString("name"))
                .put("UserName", item.optString("username")).put("imageurl", item.optString("imageurl"))
                .put("RegistrantId", item.optString("authorid"));
    }

    private static JSONObject post(EventServer server, String id) {
        JSONObject post = EventServer.find(EventServer.array(server.data, "posts"), "id", id);
        if (post == null) throw new IllegalArgumentException("unknown post " + id);
        return post;
    }

    private static JSONObject registrant(EventServer server, String id) {
        return EventServer.find(EventServer.array(server.data, "registrants"), "id", id);
    }

    private static int indexOf(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return i;
        return -1;
    }
}
