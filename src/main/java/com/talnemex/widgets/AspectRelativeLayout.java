/*
 * Relative layout that lets a ViewSizeController replace its measure specs and layout bounds. The
 * controller is created from the layout attributes or, with the Context-only constructor, from the
 * view alone. A null answer from the controller leaves RelativeLayout's own measuring or layout
 * untouched. Unlike the frame variant, this class has no aspect-ratio setters.
 */
package com.talnemex.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Отдельно выделенный контролл, не имеет зависимости от видеоплеера и файла MediaPlayer.java
 */
public class AspectRelativeLayout extends RelativeLayout {

    private final ViewSizeController mSizeController;

    public AspectRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRelativeLayout(Context context) {
        super(context);
        mSizeController = new ViewSizeController(this);
    }

    public AspectRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSizeController = new ViewSizeController(this, attrs);
    }

    @Override
    @SuppressLint("WrongCall")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For a non-null size, RelativeLayout measures with the controller's specs instead of the
        // incoming ones.
        final ViewSizeController.Size size = mSizeController.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(size.getWidthMeasuredSpec(), size.getHeightMeasuredSpec());
        }
    }

    @Override
    @SuppressLint("WrongCall")
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // For a non-null result, RelativeLayout lays out its children within the controller's
        // bounds instead of the given ones.
        final ViewSizeController.Layout layout = mSizeController.onLayout(changed, left, top, right, bottom);
        if (layout == null) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            super.onLayout(changed, layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
        }
    }
}
