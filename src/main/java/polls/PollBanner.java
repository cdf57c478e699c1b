package polls;

import android.os.Handler;
import android.os.Looper;

/** The live poll banner: shows the screen's live polls anew (they reach the local database through the sync). */
public class PollBanner {

    private final PollListener listener;

    public PollBanner(PollListener listener) {
        this.listener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(listener::refreshPolls);
    }
}
