/*
 * Holds build-wide constants, and the private constructor keeps the class from being instantiated.
 */
package com.melvovio.app.utils;

/** Facts about this app build. */
public final class AppInfo {

    /** The app's id on the event platform: the number in the manifest package. */
    public static final String appId = "81358135";

    private AppInfo() {
    }
}
