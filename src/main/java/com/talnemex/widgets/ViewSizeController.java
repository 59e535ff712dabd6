/*
 * Keeps a view at a width/height aspect ratio by rewriting its measure specs and its layout
 * bounds. onMeasure works out which dimension to derive and stores it in mCalcMode, and onLayout
 * reuses that mode, so onMeasure must run first. When aspect ratio is unset, the max aspect ratio
 * is used as the target ratio instead. Both methods return null when nothing needs changing. They
 * hand out one reused Size or Layout instance, which the caller must read before the next call.
 */
package com.talnemex.widgets;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.talnemex.baselib.R;

public class ViewSizeController
{
	private static final int IGNORE = 0;
	private static final int CALC_WIDTH = 1;
	private static final int CALC_HEIGHT = 2;
	private static final int PIXEL_OFFSET = 3;


	private final View mView;
	private float mAspectRatio;
	private float mMaxAspectRatio;
	private int mCalcMode;
	private Size mSize;
	private Layout mLayout;


	public ViewSizeController(View view, AttributeSet attrs)
	{
		// The indices 1 and 0 follow the attribute order inside R.styleable.ViewSize, and
		// reordering that styleable swaps the two ratios.
		TypedArray a = view.getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ViewSize, 0, 0);
		mView = view;
		try
		{
			mAspectRatio = a.getFloat(1, 0);
			mMaxAspectRatio = a.getFloat(0, 0);
		}
		finally
		{
			a.recycle();
		}
	}

	public ViewSizeController(View view)
	{
		mView = view;
		mAspectRatio = 0;
		mMaxAspectRatio = 0;
	}

	public void setAspectRatio(float aspectRatio)
	{
		mAspectRatio = aspectRatio;
	}

	public void setMaxAspectRatio(float aspectRatio)
	{
		mMaxAspectRatio = aspectRatio;
	}

	public Size onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Size size = null;
		mCalcMode = calcMeasureMode(mView);
		if(mCalcMode != IGNORE)
		{
			// A ratio is width divided by height. For example, ratio 1.5 with an exact width of
			// 300 gives an exact height of 300 / 1.5 = 200.
			float trueAspectRatio = mAspectRatio == 0 ? mMaxAspectRatio : mAspectRatio;

			int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
			int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
			// A dimension is derived only when the other one is EXACTLY and non-zero. Otherwise
			// null is returned and the caller measures normally.
			if(mCalcMode == CALC_HEIGHT && widthMode == View.MeasureSpec.EXACTLY)
			{
				int w = View.MeasureSpec.getSize(widthMeasureSpec);
				if(w != 0)
				{
					int hSpec = View.MeasureSpec.makeMeasureSpec((int) (w / trueAspectRatio), View.MeasureSpec.EXACTLY);
					size = getSize(widthMeasureSpec, hSpec);
				}
			}
			else if(mCalcMode == CALC_WIDTH && heightMode == View.MeasureSpec.EXACTLY)
			{
				int h = View.MeasureSpec.getSize(heightMeasureSpec);
				if(h != 0)
				{
					int wSpec = View.MeasureSpec.makeMeasureSpec((int) (h * trueAspectRatio), View.MeasureSpec.EXACTLY);
					size = getSize(wSpec, heightMeasureSpec);
				}
			}
		}

		return size;
	}

	public Layout onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		Layout layout = null;
		if(mCalcMode != IGNORE)
		{
			int w = right - left;
			int h = bottom - top;
			// Bounds that already match the ratio within PIXEL_OFFSET are kept. Otherwise left and
			// top stay fixed, and bottom or right is recomputed from the other side.
			if(!checkSize(w, h, mAspectRatio, mMaxAspectRatio))
			{

				float trueAspectRatio = mAspectRatio == 0 ? mMaxAspectRatio : mAspectRatio;
				if(mCalcMode == CALC_HEIGHT)
				{
					layout = getLayout(left, top, right, (int) (top + w / trueAspectRatio));
				}
				else if(mCalcMode == CALC_WIDTH)
				{
					layout = getLayout(left, top, (int) (left + h * trueAspectRatio), bottom);
				}
			}
		}


		return layout;
	}

	/**
	 * Despite the field names, Size holds complete measure specs, not pixel sizes.
	 */
	private Size getSize(int w, int h)
	{
		if(mSize == null)
			mSize = new Size(w, h);
		else {
			mSize.width = w;
			mSize.height = h;
		}
		return mSize;
	}

	private Layout getLayout(int left, int top, int right, int bottom)
	{
		if(mLayout == null)
		{
			mLayout = new Layout(left, top, right, bottom);
		}
		else
		{
			mLayout.top = top;
			mLayout.bottom = bottom;
			mLayout.left = left;
			mLayout.right = right;
		}
		return mLayout;
	}

	/**
	 * Starts from the view itself and climbs through ancestors while both layout dimensions are
	 * MATCH_PARENT. The first ancestor that breaks this decides the mode. For example, if the view
	 * matches its parent and the parent has width MATCH_PARENT and height WRAP_CONTENT, the result
	 * is CALC_HEIGHT. If both or neither dimension wraps, the result is IGNORE.
	 */
	private int calcMeasureMode(View parent)
	{
		if(mAspectRatio <= 0 && mMaxAspectRatio <= 0)
		{
			return IGNORE;
		}

		boolean calcHeight;
		boolean calcWidth;
		ViewGroup.LayoutParams lp = parent.getLayoutParams();
		int w = ViewGroup.LayoutParams.MATCH_PARENT;
		int h = ViewGroup.LayoutParams.MATCH_PARENT;


		// climb up through parents while both dimensions are MATCH_PARENT
		while (lp != null)
		{
			w = lp.width;
			h = lp.height;
			lp = (w == ViewGroup.LayoutParams.MATCH_PARENT && h == ViewGroup.LayoutParams.MATCH_PARENT) ? parent.getParent() instanceof ViewGroup ? (parent = (ViewGroup) parent.getParent()).getLayoutParams() : null : null;

		}

		calcWidth = w == ViewGroup.LayoutParams.WRAP_CONTENT;
		calcHeight = h == ViewGroup.LayoutParams.WRAP_CONTENT;

		if(calcHeight && !calcWidth)
		{
			return CALC_HEIGHT;
		}

		if(!calcHeight && calcWidth)
		{
			return CALC_WIDTH;
		}

		return IGNORE;
	}

	/**
	 * Returns true when the bounds already fit. Example: ratio 1.5, height 200, width 298. The
	 * minimum is 295/200 = 1.475 and the maximum is 301/200 = 1.505, so 1.5 lies between them and
	 * the width passes. A zero width or height always counts as not fitting.
	 */
	private boolean checkSize(int width, int height, float desiredAspectRatio, float desiredMaxAspectRatio)
	{
		if(height == 0 || width == 0 || (desiredAspectRatio == 0 && desiredMaxAspectRatio == 0))
		{
			return false;
		}

		if(desiredAspectRatio > 0)
		{
			float min = (float) (width - PIXEL_OFFSET) / height;
			if(min > desiredAspectRatio)
			{
				return false;
			}

			float max = (float)(width + PIXEL_OFFSET) / height;
			if(max < desiredAspectRatio)
			{
				return false;
			}
		}

		// The max ratio only caps the shape: a view narrower than this ratio passes.
		if(desiredMaxAspectRatio > 0 && ((float) width / height) > desiredMaxAspectRatio)
		{
			return false;
		}

		return true;
	}

	public static class Layout
	{
		private int left;
		private int top;
		private int right;
		private int bottom;

		public Layout(int left, int top, int right, int bottom)
		{
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		public int getLeft()
		{
			return left;
		}

		public int getTop()
		{
			return top;
		}

		public int getRight()
		{
			return right;
		}

		public int getBottom()
		{
			return bottom;
		}
	}

	public static class Size
	{
		private int width;
		private int height;

		public Size(int w, int h)
		{
			width = w;
			height = h;
		}

		public int getHeightMeasuredSpec()
		{
			return height;
		}

		public int getWidthMeasuredSpec()
		{
			return width;
		}
	}
}
