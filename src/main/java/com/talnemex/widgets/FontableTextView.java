/*
 * AppCompat text view that, when inflated from XML, asks FontHelper for a typeface based on its
 * attributes and style and sets it. The code-only constructor leaves the default font in place.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.talnemex.utils.FontHelper;

/**
 * Use custom font for TextView element
 * 
 */
public class FontableTextView extends AppCompatTextView {

    public FontableTextView(Context context) {
        super(context);
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface typeface = FontHelper.calculateTypeface(context, attrs, 0);
        if (typeface != null)
            setTypeface(typeface);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The caller's defStyle goes to FontHelper here, unlike the two-argument constructor,
        // which passes 0. A null result changes nothing.
        Typeface typeface = FontHelper.calculateTypeface(context, attrs, defStyle);
        if (typeface != null)
            setTypeface(typeface);
    }
}
