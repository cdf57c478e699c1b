package account;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.PostData;

import database.Database;

/**
 * The signed-in user. Sign-in is a service of the larger program: it keeps the registrant id and the event's login
 * setting in the SharedPreferences {@link #PREFERENCES}; the user's row is the registrant table's.
 */
public final class CurrentUser {

    public static final String PREFERENCES = "current_user";
    public static final String KEY_REGISTRANT_ID = "registrantid";
    /** The event's login setting, e.g. "loginenabled" when details need a signed-in user. */
    public static final String KEY_LOGIN_SETTING = "loginsetting";

    private CurrentUser() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The signed-in user's registrant row with at least "id"; an empty PostData when nobody is signed in. */
    public static PostData getInstance(Context context) {
        String id = preferences(context).getString(KEY_REGISTRANT_ID, null);
        if (id == null) return new PostData();
        PostData user = Database.getRow("registrant", "id", id);
        user.put("id", id);
        return user;
    }

    public static boolean isLoggedIn(Context context) {
        String id = preferences(context).getString(KEY_REGISTRANT_ID, null);
        return id != null && !id.isEmpty();
    }

    /** The event's login setting; "" when none is kept. */
    public static String getLoginSetting(Context context) {
        return preferences(context).getString(KEY_LOGIN_SETTING, "");
    }

    public static PostData getUser(Context context) {
        return getInstance(context);
    }

    /** The signed-in user's registrant id, which is also the user's attendee id; null when nobody is signed in. */
    public static String getRegistrantId(Context context) {
        return preferences(context).getString(KEY_REGISTRANT_ID, null);
    }

    public static String getAttendeeId(Context context) {
        return getRegistrantId(context);
    }
}
