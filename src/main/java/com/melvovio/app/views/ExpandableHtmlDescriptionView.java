/*
 * A vertical block with an HTML text, shown with clickable links and limited to a few lines, and a
 * toggle below it. The toggle flips the expanded flag and, with it, the line limit and its own
 * label.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.melvovio.app.utils.InitialsFormatter;

import localization.StringResources;

/** An HTML description shown over a few lines at first; "More" shows all of it, "Less" folds it again. */
public class ExpandableHtmlDescriptionView extends LinearLayout {

    /**
     * The line limit while folded; expanding lifts it to Integer.MAX_VALUE.
     */
    private static final int FOLDED_LINES = 6;

    public final TextView textView;
    public final TextView toggle;
    private boolean expanded;

    public ExpandableHtmlDescriptionView(Context context, String html) {
        super(context);
        setOrientation(VERTICAL);
        int pad = InitialsFormatter.dpToPixels(12);
        setPadding(pad, pad, pad, pad);
        textView = new TextView(context);
        // Null HTML shows as empty text; compact mode keeps block elements close together.
        textView.setText(HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_COMPACT));
        textView.setTextColor(StringResources.getColor("textcolor"));
        // Without LinkMovementMethod the links in the HTML would show but not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setMaxLines(FOLDED_LINES);
        addView(textView);
        toggle = new TextView(context);
        toggle.setTextColor(StringResources.getColor("actionImageOverlayColor"));
        toggle.setText(StringResources.getString("general_action_more"));
        // Each tap flips the state; the line limit and label always change together, so the label
        // names the next action.
        toggle.setOnClickListener(v -> {
            expanded = !expanded;
            textView.setMaxLines(expanded ? Integer.MAX_VALUE : FOLDED_LINES);
            toggle.setText(StringResources.getString(expanded ? "general_action_less" : "general_action_more"));
        });
        addView(toggle);
    }
}
