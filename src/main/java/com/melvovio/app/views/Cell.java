/*
 * A horizontal row, built in code, with a fixed-size icon, a text that takes the leftover width
 * and a trailing badge. ViewUtils2 creates these rows, sets their padding and click handling, and
 * fills in the public badge and title views afterwards.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.InitialsFormatter;
import com.melvovio.app.utils.ViewUtils2;

import localization.StringResources;

/** A row of a detail screen: an icon, its text and an unread badge (hidden until set). */
public class Cell extends LinearLayout {

    public final ImageView icon;
    public final TextView title;
    public final TextView badgeView;

    public Cell(Context context, CharSequence text, Drawable iconDrawable) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        icon.setImageDrawable(iconDrawable);
        // The 24 dp size is shared by the square icon and the badge's minimum width.
        int size = InitialsFormatter.dpToPixels(24);
        LayoutParams iconParams = new LayoutParams(size, size);
        iconParams.setMarginEnd(InitialsFormatter.dpToPixels(12));
        addView(icon, iconParams);
        title = new TextView(context);
        title.setText(text);
        title.setTextColor(StringResources.getColor("textcolor"));
        // Width 0 with weight 1 makes the title take all width left after the icon and badge, so
        // long text wraps instead of pushing the badge off the row.
        addView(title, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        badgeView = new TextView(context);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTypeface(Typeface.DEFAULT_BOLD);
        badgeView.setGravity(Gravity.CENTER);
        // The minimum width keeps a one-digit badge at least as wide as the icon.
        badgeView.setMinWidth(size);
        // A red fill with 4 dp rounded corners from createRoundedBackground; the white bold text
        // sits centred on it.
        badgeView.setBackground(ViewUtils2.createRoundedBackground(Color.rgb(231, 76, 60)));
        // GONE takes no space, so rows without a badge give the title the full width.
        badgeView.setVisibility(View.GONE);
        addView(badgeView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
