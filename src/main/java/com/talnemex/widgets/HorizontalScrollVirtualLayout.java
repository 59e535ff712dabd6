/*
 * Horizontal scroll view that drives virtual scrolling in its first child, a VirtualLinearLayout:
 * after inflation it gives that child the gallery spacing, and every scroll change passes the
 * current horizontal offset on.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.talnemex.baselib.R;

/**
 *  Simple implementation of virtual scrolling.
 */
public class HorizontalScrollVirtualLayout extends HorizontalScrollView {

    private VirtualLinearLayout mVirtualLayout;
    /**
     * Gallery spacing in pixels, read the same way by every constructor.
     */
    private final int mSpacing;

    public HorizontalScrollVirtualLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mSpacing = context.getResources().getDimensionPixelOffset(R.dimen.gallery_spacing);
    }

    public HorizontalScrollVirtualLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSpacing = context.getResources().getDimensionPixelOffset(R.dimen.gallery_spacing);
    }

    public HorizontalScrollVirtualLayout(Context context) {
        super(context);

        mSpacing = context.getResources().getDimensionPixelOffset(R.dimen.gallery_spacing);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Set only here, so the view must be inflated from XML with a VirtualLinearLayout as its
        // first child before it scrolls.
        mVirtualLayout = (VirtualLinearLayout) getChildAt(0);
        mVirtualLayout.setSpacing(mSpacing);
    }

    public VirtualLinearLayout getVirtualLayout() {
        return mVirtualLayout;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        mVirtualLayout.setVirtualScroll(getScrollX());
    }
}
