/*
 * Vertical pager that sizes header pages from its measured size and allows child scrolling only on
 * the final page. setAdapter wraps every adapter in PagerAdapterWrapper, which forwards calls to
 * the source and answers getPageHeight from this view. Each measure pass recomputes
 * mHeaderRelativeHeight, the per-page fraction shared by getPageHeight and getHeaderHeight, and
 * calls forcePopulate(0) when it changes. Scroll changes go to an optional listener.
 */
package com.talnemex.widgets.verticalpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.baselib.R;

/**
 * Vertical pager whose pages before the last one form a header and which
 * can be scrolled inside only on the last page.
 * 
 * Header height is calculated from the header aspect ratio or the header
 * bottom offset, otherwise the relative height attribute is used.
 */
public class ViewPagerHorizontalWithHeader extends VerticalViewPager {

	public interface OnScrollChangedListener {
		void onViewScrollChanged(View view, int curHor, int curVert, int oldHor, int oldVert);
	}

	private OnScrollChangedListener mScrollListener;
	private float mHeaderRelativeHeight;
	private float mHeaderAspectRatio;
	private float mHeaderBottomOffset;

	public ViewPagerHorizontalWithHeader(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		
		// Attributes are read by index: 0 is the aspect ratio, 1 the bottom offset as a dimension,
		// 2 the relative height defaulting to 1.0; the array is recycled even if a read throws.
		TypedArray arr = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.PagerWithHeader, 0, 0);
		try {
			this.mHeaderAspectRatio = arr.getFloat(0, 0);
			this.mHeaderBottomOffset = arr.getDimension(1, 0);
			this.mHeaderRelativeHeight = arr.getFloat(2, 1.0f);
		} finally {
			arr.recycle();
		}

        init(ctx);
	}

	public ViewPagerHorizontalWithHeader(Context ctx) {
		super(ctx);
		// Aspect ratio and offset stay 0 here, so calcHeaderRelativeHeight keeps returning this
		// 1.0.
		this.mHeaderRelativeHeight = 1.0f;
		init(ctx);
	}
	
	private void init(Context ctx) {
	}
	
	public void setHeaderBottomOffset(float headerBottomOffsetTop) {
		this.mHeaderBottomOffset = headerBottomOffsetTop;
	}
	
	public float getHeaderBottomOffset() {
		return this.mHeaderBottomOffset;
	}
	
	/**
	 * Header height in pixels is the per-page fraction times the view height, times count-1 header
	 * pages when there are more than two pages. E.g. 0.125 of 1600 with 4 pages gives 200*3 = 600;
	 * with 2 pages it stays 200.
	 */
	public float getHeaderHeight() {
		float retval = mHeaderRelativeHeight * getHeight();
		if (getAdapter() != null && getAdapter().getCount() > 2) {
			retval *= getAdapter().getCount() - 1;
		}
		return retval;
	}

	public void setOnScrollListener(OnScrollChangedListener l) {
		this.mScrollListener = l;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		// Start 0 and length Integer.MAX_VALUE make the wrapper's count and indexes match the
		// source; the wrapper adds getPageHeight.
		PagerAdapter wraper = new PagerAdapterWrapper(adapter, 0, Integer.MAX_VALUE);
		super.setAdapter(wraper);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view's own size is set first so getMeasuredWidth and getMeasuredHeight hold real
		// values for the calculation before super.onMeasure runs.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
			getDefaultSize(0, heightMeasureSpec));
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		float oldH = mHeaderRelativeHeight;
		float newH = calcHeaderRelativeHeight(w, h, mHeaderRelativeHeight);
		if (newH != oldH) {
			mHeaderRelativeHeight = newH;
			forcePopulate(0);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
		// Children count as scrollable only while the last, full-height page is current; on header
		// pages this returns false.
		return getCurrentItem() == getAdapter().getCount() - 1 && super.canScroll(v, checkV, dy, x, y);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollListener != null) {
			mScrollListener.onViewScrollChanged(this, l, t, oldl, oldt);
		}
	}
	
	/**
	 * Aspect ratio wins over bottom offset; with neither, or a zero size, defaultRet is kept. The
	 * pixel height is split over count-1 pages when count exceeds 2, then divided by h. E.g.
	 * w=1080 and ratio 1.8 give 600, which with 4 pages is 200 each and over h=1600 is 0.125; an
	 * offset of 400 with 2 pages gives 1200/1600 = 0.75.
	 */
	protected float calcHeaderRelativeHeight(int w, int h, float defaultRet) {
		if (w <= 0 || h <= 0) {
			return defaultRet;
		}
		float newH = 0;
		if (mHeaderAspectRatio > 0) {
			newH = (float)w / mHeaderAspectRatio;
		} else if (mHeaderBottomOffset > 0) {
			newH = h - mHeaderBottomOffset;
		} else {
			return defaultRet;
		}
		if (getAdapter() != null && getAdapter().getCount() > 2) {
			newH /= (getAdapter().getCount() - 1);
		}

		return (newH / (float)h);
	}
	
	/**
	 * Each page before the last gets the header fraction, and the last gets the full height.
	 */
	protected float getPageHeight(int position) {
		return position < getAdapter().getCount() - 1 
				? mHeaderRelativeHeight 
				: 1.0f;
	}
	
	private final class PagerAdapterWrapper extends PagerAdapter implements IPagerAdapterVertical {
		private final PagerAdapter source;
		private final int startPos;
		private final int size;

		public PagerAdapterWrapper(PagerAdapter source, int start, int lenght) {
			this.source = source;
			this.startPos = start;
			this.size = lenght;
		}

		@Override
		public int getCount() {
			// The count is the source count after startPos, capped at size; e.g. source 5, start
			// 0, size MAX_VALUE gives 5.
			int l = source.getCount() - this.startPos;
			return l < this.size ? l : this.size;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return source.isViewFromObject(arg0, arg1);
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			source.destroyItem(arg0, getIndexInternal(arg1), arg2);
		}

		@Override
		public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
			source.destroyItem(arg0, getIndexInternal(arg1), arg2);
		}

		@Override
		public void finishUpdate(View arg0) {
			source.finishUpdate(arg0);
		}

		@Override
		public void finishUpdate(ViewGroup arg0) {
			source.finishUpdate(arg0);
		}

		@Override
		public int getItemPosition(Object arg0) {
			return source.getItemPosition(arg0);
		}

		@Override
		public CharSequence getPageTitle(int arg0) {
			return source.getPageTitle(getIndexInternal(arg0));
		}

		@Override
		public float getPageWidth(int arg0) {
			return source.getPageWidth(getIndexInternal(arg0));
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			return source.instantiateItem(arg0, getIndexInternal(arg1));
		}

		@Override
		public Object instantiateItem(ViewGroup arg0, int arg1) {
			return source.instantiateItem(arg0, getIndexInternal(arg1));
		}

		@Override
		public void notifyDataSetChanged() {
			source.notifyDataSetChanged();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver arg0) {
			source.registerDataSetObserver(arg0);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			source.restoreState(arg0, arg1);
		}

		@Override
		public Parcelable saveState() {
			return source.saveState();
		}

		@Override
		public void setPrimaryItem(View arg0, int arg1, Object arg2) {
			source.setPrimaryItem(arg0, getIndexInternal(arg1), arg2);
		}

		@Override
		public void setPrimaryItem(ViewGroup arg0, int arg1, Object arg2) {
			source.setPrimaryItem(arg0, getIndexInternal(arg1), arg2);
		}

		@Override
		public void startUpdate(View arg0) {
			source.startUpdate(arg0);
		}

		@Override
		public void startUpdate(ViewGroup arg0) {
			source.startUpdate(arg0);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver arg0) {
			source.unregisterDataSetObserver(arg0);
		}

		@Override
		public float getPageHeight(int position) {
			return ViewPagerHorizontalWithHeader.this.getPageHeight(position);
		}

		/**
		 * Maps a wrapper position to a source position by adding startPos.
		 */
		private int getIndexInternal(int pos) {
			return this.startPos + pos;
		}
	}
}
