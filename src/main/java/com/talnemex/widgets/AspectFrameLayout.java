/*
 * Frame layout whose measured size and layout bounds a ViewSizeController can override. The
 * controller is configured from the layout attributes or through setAspectRatio and
 * setMaxAspectRatio. Each measure and layout pass asks the controller first, and a null answer
 * leaves the standard FrameLayout behaviour unchanged.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectFrameLayout extends FrameLayout {
	    private final ViewSizeController mSizeController;


	public AspectFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mSizeController = new ViewSizeController(this, attrs);
	}

	public AspectFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectFrameLayout(Context context) {
		super(context);
		// Without attributes, the controller is created from the view alone.
		mSizeController = new ViewSizeController(this);
	}

	    /**
     * Меняем соотношение сторон
     * 
     * @param aspectRatio
     *            новое соотношение сторон
     */
    public void setAspectRatio(final float aspectRatio) {
        mSizeController.setAspectRatio(aspectRatio);
    }

    public void setMaxAspectRatio(final float aspectRatio) {
        mSizeController.setMaxAspectRatio(aspectRatio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A non-null size replaces both incoming specs, so FrameLayout measures itself and its
        // children against the controller's specs.
        final ViewSizeController.Size size = mSizeController.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(size.getWidthMeasuredSpec(), size.getHeightMeasuredSpec());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A non-null result replaces the bounds passed on to FrameLayout, which then positions
        // children within them.
        final ViewSizeController.Layout layout = mSizeController.onLayout(changed, left, top, right, bottom);
        if (layout == null) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            super.onLayout(changed, layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
        }
    }
}
