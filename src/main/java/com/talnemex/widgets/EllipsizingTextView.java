/*
 * A TextView that shortens its own text to fit its line limit. onTextChanged keeps the caller's
 * full text, while setMaxLines and onSizeChanged only mark it stale. The next onDraw calls
 * ellipsize, which measures the full text with a StaticLayout. If the text is too long, ellipsize
 * cuts it, adds the ellipsis and sets the shorter text, with a flag raised so that setText does
 * not replace the stored full text.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Multi-line TextView that cuts its text at the last whole word that fits in its max lines and
 * ends it with an ellipsis. The full text is kept and laid out again after every text, size or
 * line limit change.
 */
public class EllipsizingTextView extends TextView {

    private static final String ELLIPSIS = "\u2026";

    private CharSequence mFullText;
    /**
     * True only during the view's own setText call in ellipsize, so onTextChanged keeps mFullText
     * unchanged.
     */
    private boolean mIsEllipsizing;
    /**
     * Set by any change that can alter the cut, and cleared in onDraw; the work is deferred until
     * the view has its final width.
     */
    private boolean mIsStale;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!mIsEllipsizing) {
            mFullText = text;
            mIsStale = true;
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        mIsStale = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mIsStale = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIsStale) {
            mIsStale = false;
            ellipsize();
        }
        super.onDraw(canvas);
    }

    private void ellipsize() {
        final CharSequence full = mFullText == null ? "" : mFullText;
        CharSequence shown = full;
        final int maxLines = getMaxLines();
        // The text width is the view width minus the compound padding on both sides, which matches
        // what the TextView draws into.
        final int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Integer.MAX_VALUE is what TextView reports when no line limit is set; with no limit, or
        // no width yet, the full text is shown as it is.
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE && width > 0) {
            final Layout layout = makeLayout(full, width);
            if (layout.getLineCount() > maxLines) {
                // Keeps the text up to the end of the last allowed line. Example: with maxLines 2
                // and a four-line layout, it cuts at getLineEnd(1).
                String text = full.subSequence(0, layout.getLineEnd(maxLines - 1)).toString().trim();
                // Drops whole words, or single characters of a word longer than a line, until the
                // text and the ellipsis fit.
                while (text.length() > 0 && makeLayout(text + ELLIPSIS, width).getLineCount() > maxLines) {
                    final int space = text.lastIndexOf(' ');
                    // Example: "one two three" becomes "one two". A text with no space after its
                    // first character loses one character per pass.
                    text = (space > 0 ? text.substring(0, space) : text.substring(0, text.length() - 1)).trim();
                }
                shown = text + ELLIPSIS;
            }
        }
        // setText is skipped when the text is already right, which avoids a needless text change
        // and relayout on every stale redraw.
        if (!TextUtils.equals(shown, getText())) {
            mIsEllipsizing = true;
            try {
                // The finally block clears the flag even if setText throws, so later user text is
                // still stored.
                setText(shown);
            } finally {
                mIsEllipsizing = false;
            }
        }
    }

    private Layout makeLayout(CharSequence text, int width) {
        // Uses the view's own paint and line spacing, so the line count matches what the TextView
        // will draw.
        return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }
}
