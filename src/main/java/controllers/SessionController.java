/*
 * Holds the unread count for the session screen's chat badge as LiveData, starting at 0. Views
 * observe getBadgeCount, and code that knows the count writes it through the PollState object from
 * getPollState.
 */
package controllers;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/** The session screen's state that outlives its views: the unread count shown on the chat row's badge. */
public class SessionController extends ViewModel {

    private final MutableLiveData<Integer> badgeCount = new MutableLiveData<>(0);
    private final PollState pollState = new PollState();

    /** Sets the count that the badge shows. */
    public class PollState {
        public void setBadgeCount(int count) {
            // LiveData's setValue must be called on the main thread, so a poll running on another
            // thread has to switch to it before calling this.
            badgeCount.setValue(count);
        }
    }

    public PollState getPollState() {
        return pollState;
    }

    public LiveData<Integer> getBadgeCount() {
        return badgeCount;
    }
}
