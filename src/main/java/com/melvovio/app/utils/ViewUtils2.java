package com.melvovio.app.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** View helpers. */
public final class ViewUtils2 {

    private ViewUtils2() {
    }

    /** Adds a button with icon and label, calling {@code listener}, to the container {@code viewId} of the screen. */
    public static void addActionButton(Fragment fragment, int viewId, int drawableRes, String label,
                                       View.OnClickListener listener) {
        ViewGroup container = fragment.getView().findViewById(viewId);
        TextView button = new TextView(container.getContext());
        button.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        button.setText(label);
        button.setContentDescription(label);
        button.setOnClickListener(listener);
        container.addView(button);
    }
}
