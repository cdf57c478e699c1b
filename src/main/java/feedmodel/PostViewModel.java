/*
 * Keeps the post or comment passed to report and builds the server path that reports it. The
 * object is shared by the feed screens that use the same ViewModel.
 */
package feedmodel;

import android.net.Uri;

import androidx.lifecycle.ViewModel;

import com.melvovio.app.utils.PostData;

/** The feed screens' shared state: the post or comment the user is reporting. */
public class PostViewModel extends ViewModel {

    private PostData reported;

    public void report(PostData postOrComment) {
        reported = postOrComment;
    }

    /** The server path that reports the post or comment last passed to report. */
    public String getReportUrl() {
        // Example: PostId "7" with no CommentId gives "feed/report?postid=7"; adding CommentId "3"
        // gives "feed/report?postid=7&commentid=3". Before any report, postid is left empty.
        String url = "feed/report?postid=" + Uri.encode(reported == null ? "" : reported.getOrDefault("PostId", ""));
        String commentId = reported == null ? null : reported.get("CommentId");
        return commentId == null ? url : url + "&commentid=" + Uri.encode(commentId);
    }
}
