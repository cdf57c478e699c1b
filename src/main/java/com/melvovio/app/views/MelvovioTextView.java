/*
 * Each setText scans the new text and adds a ClickableSpan for every part matched by an enabled
 * mode. Custom patterns are matched first, then hashtags, web links and www links. A part that
 * overlaps an earlier span is skipped, so the first mode to match a range wins. The modes,
 * patterns and listener must be set before the text, since spans are built only inside setText.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that finds parts of its text by mode and makes them tappable: 0 hashtags (#word), 2 shareable links
 * (www. addresses), 4 web links (http and https addresses), 5 the patterns given by setCustomPattern (e.g. mentions).
 * A tap reports the mode, the part's text and, for mode 5, the pattern's index to the ClickListener (the adapter
 * position is -1: the view is not a list row).
 */
public class MelvovioTextView extends TextView {

    public interface ClickListener {
        void onLinkClick(Context context, int mode, String item, int itemId, int adapterPosition);
    }

    /**
     * Letters, digits and underscores of any script after '#'; "#café_2" matches, while "#" alone
     * does not.
     */
    private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}\\p{N}_]+");
    private static final Pattern SHARE_LINK = Pattern.compile("(?<![/\\w.])www\\.[^\\s]+");
    private static final Pattern WEB_LINK = Pattern.compile("https?://[^\\s]+");

    /**
     * LinkedHashSet ignores a mode added twice.
     */
    private final Set<Integer> modes = new LinkedHashSet<>();
    /**
     * Plain strings matched literally with indexOf, not regular expressions; a tap reports a
     * pattern by its index in this list.
     */
    private final ArrayList<String> customPatterns = new ArrayList<>();
    private ClickListener clickListener;

    public MelvovioTextView(Context context) {
        super(context);
    }

    public MelvovioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns on one more mode. */
    public void setModeType(int mode) {
        modes.add(mode);
    }

    public void setCustomPattern(ArrayList<String> patterns) {
        customPatterns.clear();
        customPatterns.addAll(patterns);
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
        // LinkMovementMethod routes taps on the text to its ClickableSpans; without it they would
        // not fire.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor calls setText before this class's fields are set, so modes can be
        // null here; without a listener the text is shown plain.
        if (text == null || modes == null || clickListener == null) {
            super.setText(text, type);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        String plain = text.toString();
        // Mentions first, then hashtags and links; a part already taken is not marked twice.
        if (modes.contains(5)) {
            for (int i = 0; i < customPatterns.size(); i++) {
                String pattern = customPatterns.get(i);
                if (pattern.isEmpty()) continue;
                // The search resumes after each match, so a pattern's occurrences never overlap:
                // "aa" in "aaa" is found only at 0.
                for (int at = plain.indexOf(pattern); at >= 0; at = plain.indexOf(pattern, at + pattern.length())) {
                    mark(spannable, 5, at, at + pattern.length(), i);
                }
            }
        }
        if (modes.contains(0)) markAll(spannable, HASHTAG, 0);
        // Web links are marked before www links, so a full http or https address stays one span.
        if (modes.contains(4)) markAll(spannable, WEB_LINK, 4);
        if (modes.contains(2)) markAll(spannable, SHARE_LINK, 2);
        super.setText(spannable, BufferType.SPANNABLE);
    }

    private void markAll(SpannableString text, Pattern pattern, int mode) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) mark(text, mode, matcher.start(), matcher.end(), matcher.start());
    }

    private void mark(SpannableString text, final int mode, int start, int end, final int itemId) {
        // An existing ClickableSpan over the range wins, so earlier modes keep their parts.
        if (text.getSpans(start, end, ClickableSpan.class).length > 0) return;
        final String item = text.subSequence(start, end).toString();
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (clickListener != null) {
                    // The listener is read at tap time, so a later setClickListener call takes
                    // effect for spans already made.
                    clickListener.onLinkClick(getContext(), mode, item, itemId, -1);
                }
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
