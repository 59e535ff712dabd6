/*
 * An ImageView that lets a drawable swap skip the layout request when the old and new drawables
 * have the same intrinsic size.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView that does not request a layout when the new drawable has the same intrinsic size as
 * the old one, so swapping images in list rows only redraws the row.
 */
public class FastImageView extends ImageView {

    private boolean mBlockLayout;

    public FastImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        final Drawable old = getDrawable();
        // Either drawable being null, or any change in intrinsic width or height, lets the layout
        // request through.
        mBlockLayout = old != null && drawable != null
                && old.getIntrinsicWidth() == drawable.getIntrinsicWidth()
                && old.getIntrinsicHeight() == drawable.getIntrinsicHeight();
        super.setImageDrawable(drawable);
        // Cleared right after the swap, so layout requests from any other source are never
        // blocked.
        mBlockLayout = false;
    }

    @Override
    public void requestLayout() {
        // Blocked requests are dropped, not queued.
        if (!mBlockLayout) {
            super.requestLayout();
        }
    }
}
