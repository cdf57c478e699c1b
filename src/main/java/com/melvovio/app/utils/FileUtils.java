/*
 * Extracts a file name from a link by looking at its text alone.
 */
package com.melvovio.app.utils;

/** File names and paths. */
public final class FileUtils {

    private FileUtils() {
    }

    /** The last path segment of a link, without its query: ".../docs/plan.pdf?v=2" gives "plan.pdf". */
    public static String getFileName(String link) {
        if (link == null) return "";
        // Example: "docs/plan.pdf#page=2" becomes "docs/plan.pdf" and then "plan.pdf". With no
        // '/', lastIndexOf returns -1, so the whole path is kept.
        String path = link.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
