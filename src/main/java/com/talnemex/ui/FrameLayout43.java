/*
 * A frame layout that measures itself as the largest box with a fixed width-to-height ratio (16:9
 * unless the layout attribute sets another) that fits the space the parent offers, less padding.
 * In landscape the width is also capped at half the display width. The children are then measured
 * at exactly that size.
 */
package com.talnemex.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.talnemex.R;

public class FrameLayout43 extends FrameLayout {
	private static final float DEFAULT_ASPECT_RATIO = 16 / 9f;

	private float mAspectRatio;

	public FrameLayout43(Context context) {
		super(context);
		mAspectRatio = DEFAULT_ASPECT_RATIO;
	}

	public FrameLayout43(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAspectRatio(context, attrs);
	}

	public FrameLayout43(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAspectRatio(context, attrs);
	}

	private void initAspectRatio(Context context, AttributeSet attrs) {
		Resources.Theme theme = context.getTheme();
		TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.FrameLayout43, 0, 0);
		try {
			// Index 0 is the only attribute read from the FrameLayout43 styleable; a missing
			// attribute gives the default.
			mAspectRatio = a.getFloat(0, DEFAULT_ASPECT_RATIO);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int parentWidth = 0;
		if (widthMeasureSpec != MeasureSpec.UNSPECIFIED) {
			// Spec size minus padding; zero or less is treated below as no width given.
			parentWidth =  MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		}

		// in landscape take at most half of the display width
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			int maxWidth = wm.getDefaultDisplay().getWidth() >> 1;
			if (parentWidth > maxWidth) {
				parentWidth = maxWidth;
			}
		}

		int paddingVertical = getPaddingTop() + getPaddingBottom();
		int parentHeight = 0;
		if (heightMeasureSpec != MeasureSpec.UNSPECIFIED) {
			parentHeight =  MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
		}

		int measuredWidth;
		int measuredHeight;
		if (parentWidth > 0 && parentHeight > 0) {
			// Fit the width first, then shrink to the height if needed: 1000x400 at 16:9 gives
			// height 562, over 400, so the result is 711x400.
			measuredHeight = (int) (parentWidth / mAspectRatio);
			measuredWidth = parentWidth;
			if (measuredHeight > parentHeight) {
				measuredHeight = parentHeight;
				measuredWidth = (int) (parentHeight * mAspectRatio);
			}
		} else if (parentWidth > 0) {
			measuredHeight = (int) (parentWidth / mAspectRatio);
			measuredWidth = parentWidth;
		} else if (parentHeight > 0) {
			measuredHeight = parentHeight;
			measuredWidth = (int) (parentHeight * mAspectRatio);
		} else {
			// No usable size in either direction, so FrameLayout's own measuring is used.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Padding is added back, so children receive the full measured size including padding.
		measuredWidth += paddingHorizontal;
		measuredHeight += paddingVertical;

		int itemWidthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
		int itemHeightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);

		measureChildren(itemWidthSpec, itemHeightSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}
}
