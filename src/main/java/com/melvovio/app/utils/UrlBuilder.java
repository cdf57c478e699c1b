/*
 * Prefixes a path with the server base URL that HttpClient reports for the context.
 */
package com.melvovio.app.utils;

import android.content.Context;

/** Web addresses on the event platform: the server's base URL and a path (format placeholders stay). */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    public static String getUrl(Context context, String path) {
        // Plain concatenation adds no separator, so the path must begin the way the base URL
        // expects.
        return HttpClient.getBaseUrl(context) + path;
    }
}
