package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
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

    /** Sets the app's font (sans serif, keeping each text's style) on every TextView under {@code root}. */
    public static void applyFonts(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyFonts((ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView text = (TextView) child;
                int style = text.getTypeface() == null ? Typeface.NORMAL : text.getTypeface().getStyle();
                text.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
            }
        }
    }

    /** The drawable {@code res} tinted with {@code color}; a copy, so other users of the drawable keep theirs. */
    public static Drawable getTintedDrawable(Context context, int res, int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, res).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
