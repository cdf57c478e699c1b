/*
 * Builds and starts the platform intents for sharing text and viewing a web address.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/** Opens and shares links. */
public final class LinkUtils {

    private LinkUtils() {
    }

    /** Shares {@code text} through the share sheet. */
    public static void shareText(Fragment fragment, String text, String subject) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_SUBJECT, subject);
        // The subject is both the EXTRA_SUBJECT and the chooser's title.
        fragment.startActivity(Intent.createChooser(send, subject));
    }

    /** Opens {@code url} in the browser; an address without a scheme is taken as http. */
    public static void openLink(Activity activity, String url) {
        String address = url.contains("://") ? url : "http://" + url;
        // If no app can handle the URI, the ActivityNotFoundException reaches the caller.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    }
}
