/*
 * Generates a random UUID on the first request and returns that stored value afterwards, until the
 * app's data is cleared.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The device's identity towards the server. */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** This installation's id: made once, then kept in the SharedPreferences "device". */
    public static synchronized String getUdid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String udid = preferences.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString("udid", udid).apply();
        }
        return udid;
    }
}
