package sync;

import android.app.Activity;

/** The user's answers to the event platform's server, such as a meeting response. */
public final class SyncHelper {

    public interface SyncCallback {
        void onSuccess();

        void onError(String message);
    }

    private SyncHelper() {
    }

    /** Accepts or declines the meeting {@code sessionId}; the server request is not written yet. */
    public static void respondToMeeting(Activity activity, SyncCallback callback, String sessionId, boolean accept) {
    }
}
