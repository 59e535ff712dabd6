/*
 * Resolves Typeface objects from asset paths, caching each successfully loaded path in a static
 * map so an asset is read only once. calculateTypeface takes the path from the FontableTextView
 * styled attributes, and spanWithTypeface wraps text in a FontableSpan.
 */
package com.talnemex.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.talnemex.baselib.R;

import java.util.HashMap;

public class FontHelper {
    private static final HashMap<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();
    private static final String TAG = FontHelper.class.getName();

    public static Typeface calculateTypeface(final Context context, AttributeSet attrs, int defStyle) {
        // Falls back to FontableTextViewDefaultStyle when neither attrs nor defStyle supply the
        // font attribute. The TypedArray is recycled in finally even when loading fails.
        final TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.FontableTextView, defStyle,
                R.style.FontableTextViewDefaultStyle);
        try {
            final String path = style.getString(R.styleable.FontableTextView_text_font_asset);
            return getTypeface(context, path);
        } finally {
            style.recycle();
        }
    }

    public static Typeface getTypeface(final Context context, final String path) {
        Typeface typeface = null;
        // A null path yields null. A path that fails to load is logged and not cached, so each
        // later call retries it.
        if (path != null) {
            typeface = TYPEFACES.get(path);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getResources()
                            .getAssets(), path);
                    TYPEFACES.put(path, typeface);
                } catch (Exception e) {
                   LogTv.e(TAG, e);
                }
            }
        }
        return typeface;
    }

    public static CharSequence spanWithTypeface(final Context context, final CharSequence text,
                                                final String assetPath) {
        // Null or empty text is returned unchanged; otherwise the span covers the whole string.
        if(!TextUtils.isEmpty(text)) {
            final SpannableString s = new SpannableString(text);
            s.setSpan(new FontableSpan(context, assetPath), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return s;
        }
        return text;
    }
}
