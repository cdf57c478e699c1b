/*
 * Each call to show asks the listener to refresh its polls at once; nothing is displayed or
 * stored.
 */
package poll;

import polls.PollListener;

/** Announces that polls (a session's or the feed's live polls) may have changed: its listener reloads them. */
public class PollBanner {

    private final PollListener listener;

    public PollBanner(PollListener listener) {
        this.listener = listener;
    }

    public void show() {
        listener.refreshPolls();
    }
}
