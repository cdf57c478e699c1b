/* STUB: stand-in for the analytics backend, which is not part of this code (see the class comment). */
package com.melvovio.app.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics backend, which is not part of this code: it keeps the tracked events and views in
 * memory.
 */
public class Analytics {

    public static final Analytics instance = new Analytics();

    public final List<String> tracked = new ArrayList<>();

    public void trackEvent(String action, String type, String id, String value) {
        tracked.add("event " + action + " " + type + " " + id + " " + value);
    }

    public void trackEvent(String action, String type, String id) {
        trackEvent(action, type, id, null);
    }

    public void trackAction(String action, String type, String id) {
        trackEvent(action, type, id);
    }

    public void trackActionWithUrl(String action, String type, String id, String url) {
        trackEvent(action, type, id, url);
    }

    public void trackView(String type, String id) {
        tracked.add("view " + type + " " + id);
    }

    public void trackScreen(String type, String id, String screen) {
        tracked.add("screen " + type + " " + id + " " + screen);
    }
}
