package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

/** Shares a text (and an image link, if any) through the system's share sheet. */
public final class ShareTask {

    private ShareTask() {
    }

    public static void share(Activity activity, String text, String imageUrl, String title) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, imageUrl == null ? text : text + "\n" + imageUrl);
        activity.startActivity(Intent.createChooser(send, title));
    }
}
