/*
 * WebView that, after construction, re-applies a solid colour background through
 * setBackgroundColor, reading the colour with ApiUtils.getColor and passing opaque black as the
 * fallback.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.talnemex.utils.ApiUtils;

public class TvWebView extends WebView {

    private static final int DEFAULT_BACK_COLOR = 0xff000000;

    public TvWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttr();
    }

    public TvWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttr();
    }

    public TvWebView(Context context) {
        // Delegates with null attributes, so initAttr still runs.
        this(context, null);
    }

    private void initAttr() {
        final Drawable back = getBackground();
        // Backgrounds other than a ColorDrawable are left untouched.
        if (back != null && back instanceof ColorDrawable) {
            final int color = ApiUtils.getColor((ColorDrawable) back, DEFAULT_BACK_COLOR);
            setBackgroundColor(color);
        }
    }
}
