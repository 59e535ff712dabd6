/*
 * Button that sets a typeface from FontHelper, based on the XML attributes and style it is
 * inflated with. The constructor without attributes keeps the platform default font.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.talnemex.utils.FontHelper;

/**
 * Use custom font for Button element
 * 
 */
public class FontableButton extends Button {

    public FontableButton(Context context) {
        super(context);
    }

    public FontableButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The default style is 0 because no style argument is given. A null result leaves the
        // Button's own typeface in place.
        Typeface typeface = FontHelper.calculateTypeface(context, attrs, 0);
        if (typeface != null)
            setTypeface(typeface);
    }

    public FontableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Typeface typeface = FontHelper.calculateTypeface(context, attrs, defStyle);
        if (typeface != null)
            setTypeface(typeface);
    }
}
