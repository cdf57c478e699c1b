/*
 * Reads the signed-in user's state from a private SharedPreferences file on every call, with no
 * caching, so whatever sign-in last wrote is what the next call sees. The registrant id decides
 * whether anyone is signed in, and getUser joins that id with the registrant table's row. getHash
 * signs a request with the stored secret. All members are static and the constructor is private,
 * so the class is never instantiated.
 */
package account;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.PostData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import database.Database;

/**
 * The signed-in user. Sign-in is a service of the larger program: it keeps the registrant id and the event's login
 * setting in the SharedPreferences {@link #PREFERENCES}; the user's row is the registrant table's.
 */
public final class CurrentUser {

    public static final String PREFERENCES = "current_user";
    /**
     * A non-empty value under this key is what isLoggedIn counts as signed in.
     */
    public static final String KEY_REGISTRANT_ID = "registrantid";
    /** The event's login setting, e.g. "loginenabled" when details need a signed-in user. */
    public static final String KEY_LOGIN_SETTING = "loginsetting";
    /** The user's login and the secret that sign-in received for signing requests (see {@link #getHash}). */
    public static final String KEY_LOGIN = "login";
    public static final String KEY_SECRET = "secret";

    private CurrentUser() {
    }

    /**
     * Every accessor opens the same private preferences file by name, so any Context of the app
     * reaches the same values.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user's registrant row (id, firstname, name, company, imageurl) with at least "id"; an empty
     * PostData when nobody is signed in.
     */
    public static PostData getUser(Context context) {
        String id = preferences(context).getString(KEY_REGISTRANT_ID, null);
        // When signed out, callers get an empty PostData, never null, and the table is not
        // queried.
        if (id == null) return new PostData();
        PostData user = Database.findFirst("registrant", "id", id);
        // The id is put back into the row, so the result always carries "id" whatever the table's
        // row holds.
        user.put("id", id);
        return user;
    }

    public static boolean isLoggedIn(Context context) {
        String id = preferences(context).getString(KEY_REGISTRANT_ID, null);
        // Unlike getUser, which only tests for null, this also treats an empty stored id as signed
        // out.
        return id != null && !id.isEmpty();
    }

    /** The event's login setting; "" when none is kept. */
    public static String getLoginSetting(Context context) {
        return preferences(context).getString(KEY_LOGIN_SETTING, "");
    }

    /** The signed-in user's registrant id, which is also the user's attendee id; null when nobody is signed in. */
    public static String getRegistrantId(Context context) {
        return preferences(context).getString(KEY_REGISTRANT_ID, null);
    }

    /** The user is read afresh from the preferences and the registrant table on every call: nothing to reload. */
    public static void refresh(Context context) {
    }

    public static String getLogin(Context context) {
        return preferences(context).getString(KEY_LOGIN, "");
    }

    /** Signs a request made at {@code timestamp}: the hex SHA-256 of the user's secret followed by the timestamp. */
    public static String getHash(Context context, String timestamp) {
        try {
            // The secret and the timestamp are joined with no separator, then hashed as UTF-8
            // bytes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (preferences(context).getString(KEY_SECRET, "") + timestamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // %02x gives two lowercase hex digits per byte, so the 32-byte digest becomes 64
            // characters. A byte of -1 gives "ff", because the byte is formatted as a Byte.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
