/*
 * Keeps the application context in a static field set in onCreate, so static helpers can reach it
 * without a Context of their own. getContext returns null until the Application has been created.
 */
package com.melvovio.app;

import android.app.Application;
import android.content.Context;

/** The application: keeps the app context for the static helpers (Database, EventSession, StringResources). */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
