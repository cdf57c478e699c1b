package api;

import android.content.Context;

import com.melvovio.app.utils.PostData;

import database.Database;

/** A session's rating data (average, own rating, count) and the rating popup and overview. */
public class SessionApi {

    /** The rating data kept locally with the session. */
    public PostData getSessionData(Context context, String type, String id) {
        return Database.getRow("sessions", "id", id);
    }

    /** The rating data as the server holds it; the request itself is not written yet, so there is none. */
    public PostData fetchSessionData(Context context, String type, String id) {
        return null;
    }

    public void showRatingPopup(Context context, String featureId, String type, String id, String parentId, String name,
                                String speakerId, String speakerName, boolean rate, boolean review, boolean anonymous,
                                boolean moderated, boolean overview, boolean showReviews, boolean showRatings) {
    }

    public void showRatingOverview(Context context, String type, String id, String name, boolean showRatings,
                                   boolean showReviews, String parentId, String speakerId, String speakerName,
                                   boolean rate, boolean review) {
    }
}
