/*
 * Sets an asset typeface on the paint both when text is measured and when it is drawn, so layout
 * widths match the glyphs on screen. FontHelper loads the typeface once, at construction.
 */
package com.talnemex.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws and measures its text with a typeface loaded from the assets.
 */
public class FontableSpan extends MetricAffectingSpan {
    private final Typeface mTypeface;

    public FontableSpan(final Context context, final String assetPath) {
        // A typeface that fails to load leaves the paint's own typeface in use.
        mTypeface = FontHelper.getTypeface(context, assetPath);
    }

    @Override
    public void updateDrawState(final TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(final TextPaint paint) {
        apply(paint);
    }

    /**
     * Only the typeface changes; the paint's size, colour and style flags stay as they were.
     */
    private void apply(final TextPaint paint) {
        if (mTypeface != null) {
            paint.setTypeface(mTypeface);
        }
    }
}
