/* STUB: stand-in for the realtime chat service, which is not part of this code (see the class comment). */
package s8;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the realtime chat service (the session chat's channel subscription). The service is not part of this
 * code: a subscription is written to the log and no message ever arrives.
 */
public final class ChannelSubscriber {

    private ChannelSubscriber() {
    }

    public static void subscribe(Activity activity, String channelId) {
        Log.d("ChannelSubscriber", "subscribed to " + channelId);
    }
}
