/*
 * Builds the detail screens in code. Row, header and box helpers all append to the LinearLayout
 * with id R.id.container inside the given root, in call order, so the order of calls is the
 * on-screen order. Cell rows share addRow for padding, click handling and full-width layout. The
 * remaining helpers style existing views by walking a view tree and set fonts, colours, drawables
 * and text.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.melvovio.app.views.Cell;
import com.melvovio.app81358135.R;

import localization.StringResources;

/** View helpers; the detail screens' rows, headers and containers go into their {@code container} view. */
public final class ViewUtils2 {

    private ViewUtils2() {
    }

    /**
     * Adds a button with icon and label in the action bar's content colour, calling {@code listener}, to the container
     * {@code viewId} of the screen.
     */
    public static void addActionButton(Fragment fragment, int viewId, int drawableRes, String label,
                                       View.OnClickListener listener) {
        // The fragment's view must already exist (after onCreateView) and hold a ViewGroup under
        // viewId.
        ViewGroup container = fragment.getView().findViewById(viewId);
        TextView button = new TextView(container.getContext());
        int color = StringResources.getColor("actionbarContentColor");
        // The icon is tinted with the same colour as the label, so both match the action bar.
        button.setCompoundDrawablesWithIntrinsicBounds(getTintedDrawable(container.getContext(), drawableRes, color),
                null, null, null);
        button.setTextColor(color);
        button.setText(label);
        button.setContentDescription(label);
        button.setOnClickListener(listener);
        container.addView(button);
    }

    /** Sets the app's font (sans serif, keeping each text's style) on every TextView under {@code root}. */
    public static void applyFonts(ViewGroup root) {
        // Children are walked depth-first, so TextViews at any depth are restyled.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyFonts((ViewGroup) child);
            } else if (child instanceof TextView) {
                applyTextStyle((TextView) child);
            }
        }
    }

    /** The drawable {@code res} tinted with {@code color}; a copy, so other users of the drawable keep theirs. */
    public static Drawable getTintedDrawable(Context context, int res, int color) {
        // mutate gives this drawable its own state, and wrap lets DrawableCompat tint it on every
        // API level.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, res).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /** A row's background: white, light grey while pressed. */
    public static Drawable cellBackground() {
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first matching entry, so the pressed state must come before
        // the empty catch-all set.
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(224, 224, 224)));
        states.addState(new int[]{}, new ColorDrawable(Color.WHITE));
        return states;
    }

    public static Drawable createRoundedBackground(int color) {
        GradientDrawable shape = new GradientDrawable();
        // A 4 dp corner radius, as used for Cell's badge.
        shape.setCornerRadius(InitialsFormatter.dpToPixels(4));
        shape.setColor(color);
        return shape;
    }

    private static LinearLayout container(View root) {
        // The root's layout must contain a LinearLayout with this id; every row, header and box is
        // added to it.
        return (LinearLayout) root.findViewById(R.id.container);
    }

    private static Cell addRow(View root, CharSequence text, View.OnClickListener listener, Drawable icon, int padding) {
        Cell cell = new Cell(root.getContext(), text, icon);
        // The padding argument sets only left and right; top and bottom are always 12 dp.
        cell.setPadding(InitialsFormatter.dpToPixels(padding), InitialsFormatter.dpToPixels(12), InitialsFormatter.dpToPixels(padding), InitialsFormatter.dpToPixels(12));
        cell.setOnClickListener(listener);
        // setOnClickListener makes a view clickable, so this call must follow it to turn clicking
        // back off for a null listener.
        cell.setClickable(listener != null);
        container(root).addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return cell;
    }

    /** An action row (icon and text) at the end of the screen's container. */
    public static Cell addAction(View root, String text, View.OnClickListener listener, Drawable icon) {
        // 12 dp side padding, as opposed to the agenda style's 24 dp.
        return addRow(root, text, listener, icon, 12);
    }

    /** An action row in the agenda layout's style. */
    public static Cell addAgendaAction(View root, String text, View.OnClickListener listener, Drawable icon) {
        return addRow(root, text, listener, icon, 24);
    }

    /** A row whose text may run over several lines; {@code maxLines} 0 means no limit. */
    public static Cell addCell(View root, CharSequence text, View.OnClickListener listener, int maxLines, Drawable icon) {
        Cell cell = addRow(root, text, listener, icon, 12);
        // 0 or a negative value leaves the TextView's default line limit.
        if (maxLines > 0) cell.title.setMaxLines(maxLines);
        return cell;
    }

    public static Cell addCell(View root, String text, View.OnClickListener listener, Drawable icon, CharSequence badge) {
        // Delegates with maxLines 0, so the text wraps freely.
        Cell cell = addCell(root, text, listener, 0, icon);
        // The badge stays hidden (GONE, from Cell) unless a badge text is given.
        if (badge != null) {
            cell.badgeView.setText(badge);
            cell.badgeView.setVisibility(View.VISIBLE);
        }
        return cell;
    }

    public static LinearLayout addContainer(View root) {
        // A vertical box appended to the container; callers fill it later, keeping its place among
        // the rows.
        LinearLayout box = new LinearLayout(root.getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        container(root).addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    public static TextView addHeader(String text, View root) {
        TextView header = new TextView(root.getContext());
        header.setText(text);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(StringResources.getColor("textcolor"));
        // More space above (16 dp) than below (4 dp) ties the header to the rows that follow.
        header.setPadding(InitialsFormatter.dpToPixels(12), InitialsFormatter.dpToPixels(16), InitialsFormatter.dpToPixels(12), InitialsFormatter.dpToPixels(4));
        container(root).addView(header);
        return header;
    }

    public static void addToContainer(View root, View child) {
        container(root).addView(child);
    }

    /** Gives every text in {@code group} the theme's text colour. */
    public static void styleViewGroup(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // TextView is checked first; buttons and other TextView subclasses are coloured too,
            // and nested groups are walked recursively.
            if (child instanceof TextView) ((TextView) child).setTextColor(StringResources.getColor("textcolor"));
            else if (child instanceof ViewGroup) styleViewGroup((ViewGroup) child);
        }
    }

    /** Hides the view until a helper binds it. */
    public static void initView(int id, View root) {
        View view = root.findViewById(id);
        // An absent id is ignored rather than failing.
        if (view != null) view.setVisibility(View.GONE);
    }

    /**
     * Sponsor banners of an item come from the larger program's ad service, which this code does not hold: the
     * screen shows none.
     */
    public static void addBanners(Fragment fragment, String type, String id, View root, boolean agendaStyle) {
    }

    public static void setText(int id, String text, View root) {
        // Showing is part of setting: a view hidden by initView becomes visible once its text is
        // bound.
        TextView view = (TextView) root.findViewById(id);
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(int id, View root) {
        // Unlike initView, this expects the id to exist.
        root.findViewById(id).setVisibility(View.GONE);
    }

    public static void setTextColor(int id, int color, View root) {
        ((TextView) root.findViewById(id)).setTextColor(color);
    }

    /** The app's font (sans serif, keeping the text's style) on one text. */
    public static void applyTextStyle(TextView view) {
        // A view without a typeface counts as NORMAL; bold or italic styles carry over to the
        // sans-serif family.
        int style = view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle();
        view.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
    }

    /** Shows {@code text} with its web addresses, e-mail addresses and phone numbers as links. */
    public static void linkify(TextView view, String text) {
        view.setText(text);
        // Links are added after the text is set, because Linkify scans the view's current text.
        Linkify.addLinks(view, Linkify.ALL);
    }
}
