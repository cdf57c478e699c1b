/*
 * Wraps a platform Dialog so button callbacks can close it without seeing the Dialog type itself.
 */
package com.melvovio.app.views;

import android.app.Dialog;
import android.view.View;

/** An alert shown by ColorDot, handed to its button listeners. */
public class ActionDialog {

    public interface AlertButtonListener {
        void onButtonClick(View view, ActionDialog dialog);
    }

    public interface CancelListener {
        void onCancel(View view, ActionDialog dialog);
    }

    final Dialog dialog;

    /**
     * Package-private, so only classes in this package, such as ColorDot, create instances.
     */
    ActionDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
