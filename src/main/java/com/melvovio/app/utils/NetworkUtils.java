/*
 * Reports whether the active network is connected, using the older NetworkInfo API.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvovio.app.App;

/** Whether the device has a network connection. */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * NetworkInfo is deprecated on newer Android, which is why the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isOnline() {
        // The application context lets callers without a context ask too.
        return isOnline(App.getContext());
    }
}
