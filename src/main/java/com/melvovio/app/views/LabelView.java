/*
 * A text view styled as a small rounded tag, with size, padding and background set once in its
 * constructor.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import com.melvovio.app.utils.InitialsFormatter;

/** A small status tag such as "Full" or "Registered": filled with its colour, or outlined in it. */
public class LabelView extends androidx.appcompat.widget.AppCompatTextView {

    public LabelView(Context context, String text, int textColor, int backgroundColor) {
        // Defaults to a filled tag.
        this(context, text, textColor, backgroundColor, false);
    }

    /** {@code outlined}: a transparent tag with a border in {@code backgroundColor}. */
    public LabelView(Context context, String text, int textColor, int backgroundColor, boolean outlined) {
        super(context);
        setText(text);
        setTextColor(textColor);
        // A fixed 12 sp text size, which still follows the user's font scale.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int pad = InitialsFormatter.dpToPixels(4);
        // The horizontal padding is twice the vertical one: 8 dp and 4 dp.
        setPadding(2 * pad, pad, 2 * pad, pad);
        GradientDrawable shape = new GradientDrawable();
        // The 4 dp value used for padding also sets the corner radius.
        shape.setCornerRadius(pad);
        if (outlined) {
            shape.setColor(Color.TRANSPARENT);
            // A 1 dp border in backgroundColor around a transparent inside; textColor is applied
            // in both styles.
            shape.setStroke(InitialsFormatter.dpToPixels(1), backgroundColor);
        } else {
            shape.setColor(backgroundColor);
        }
        setBackground(shape);
    }
}
