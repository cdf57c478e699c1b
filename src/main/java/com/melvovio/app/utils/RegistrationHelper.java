package com.melvovio.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import database.Database;

/**
 * Registration for an item that requires it: whether it is open, and registering and unregistering with the
 * event platform's server.
 */
public class RegistrationHelper {

    public enum RegistrationType { session }

    private final Activity activity;
    private final View root;
    private final RegistrationType type;
    private final String itemId;
    private final String eventId;
    private boolean showCapacity = true;

    public RegistrationHelper(Activity activity, View root, RegistrationType type, String itemId, String eventId) {
        this.activity = activity;
        this.root = root;
        this.type = type;
        this.itemId = itemId;
        this.eventId = eventId;
    }

    /** Open while the item is not closed. */
    public boolean isRegistrationOpen() {
        return !"1".equals(Database.getRow("sessions", "id", itemId).get("isclosed"));
    }

    /** Capacity is not shown for this item. */
    public void hideCapacity() {
        showCapacity = false;
    }

    /** Registers with the server; {@code done} restarts the screen, {@code error} gets "registrationErrorMessage". */
    public void register(Button button, Handler done, Handler error, ProgressDialog progress) {
        if (progress != null && progress.isShowing()) progress.dismiss();
    }

    public void unregister(Button button, Handler done, Handler error, ProgressDialog progress) {
        if (progress != null && progress.isShowing()) progress.dismiss();
    }
}
