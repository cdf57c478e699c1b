/*
 * Static builders for platform AlertDialogs. The confirm and alert variants wrap the dialog in an
 * ActionDialog and pass it, with the clicked button, to the caller's listeners. The choice list
 * maps a tapped index back to a SortOption. Each dialog is shown at once; nothing is kept between
 * calls.
 */
package com.melvovio.app.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.melvovio.app.utils.SortOption;

import java.util.List;

/** Alert helpers: a message with OK, an alert with one button, a confirmation with OK and Cancel, a list of choices. */
public final class ColorDot {

    private ColorDot() {
    }

    public static void showMessage(Activity activity, boolean cancelable, String title, String message) {
        // A null button listener is enough: AlertDialog closes itself after a button click.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showConfirm(Activity activity, boolean cancelable, String title, String message, String okText,
                                   String cancelText, final ActionDialog.AlertButtonListener okListener,
                                   final ActionDialog.CancelListener cancelListener) {
        // The builder's create is used instead of show so buttons can be added with handlers that
        // see both the dialog and its wrapper.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(cancelable).create();
        final ActionDialog actionDialog = new ActionDialog(dialog);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, (d, which) -> {
            // getButton(which) passes the clicked Button view; a null listener just lets the
            // dialog close.
            if (okListener != null) okListener.onButtonClick(dialog.getButton(which), actionDialog);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, (d, which) -> {
            // The negative button reports through CancelListener; a back press or outside tap on a
            // cancelable dialog does not reach it.
            if (cancelListener != null) cancelListener.onCancel(dialog.getButton(which), actionDialog);
        });
        dialog.show();
    }

    public static void showAlert(Context context, boolean cancelable, String title, String message, String buttonText,
                                 final ActionDialog.AlertButtonListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(cancelable).create();
        final ActionDialog actionDialog = new ActionDialog(dialog);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, (d, which) -> {
            if (listener != null) listener.onButtonClick(dialog.getButton(which), actionDialog);
        });
        dialog.show();
    }

    public interface OnOptionSelectedListener {
        void onSelected(int id, String name);
    }

    /** A list of choices; a tap closes it and hands the chosen option's id and label to {@code listener}. */
    public static void show(Context context, final List<SortOption> options, final OnOptionSelectedListener listener) {
        String[] labels = new String[options.size()];
        // Labels are taken in list order, so the tapped index selects both the label and the
        // option; an empty list shows an empty dialog.
        for (int i = 0; i < labels.length; i++) labels[i] = options.get(i).label;
        new AlertDialog.Builder(context).setItems(labels,
                (dialog, which) -> listener.onSelected(options.get(which).id, labels[which])).show();
    }
}
