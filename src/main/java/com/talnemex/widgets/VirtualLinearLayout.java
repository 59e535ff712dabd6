/*
 * A horizontal strip that stands for mItemsCount equal-width items, but only holds enough child
 * views to cover its parent's width plus one item. Its measured width is the full virtual width,
 * so the parent can scroll across it. The parent's scroll x must be fed to setVirtualScroll, which
 * moves one edge view to the other end and rebinds it through VirtualLayoutEvents.getView.
 * Children sit in a cyclic list in left-to-right order, and mFirstItemPosition is the data
 * position of its head. requestLayout is a no-op, so relayout only happens through onDataChanged,
 * setItemLayoutparams or a measure after a count change.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.utils.LinkedListCycled;
import com.talnemex.utils.LogTv;

public class VirtualLinearLayout extends ViewGroup
{
	private static final String TAG = "VirtualLinearLayout";
	private VirtualLayoutEvents mEventsListener;
	/**
	 * Left-to-right order of the child views. The head shows mFirstItemPosition, and only the
	 * first mNumberOfVisibleitems entries are bound and drawn.
	 */
	private final LinkedListCycled<View> mItemViews;
	private View.OnClickListener mItemClick;
	private int mCurrentVirtualScroll;
	/**
	 * Guards setVirtualScroll against being re-entered while a scroll step is running.
	 */
	private boolean mIsScrollBusy = false;
	private int mFirstItemPosition;
	private int mSpacing;
	/**
	 * Width and height of every item slot. onMeasure falls back to this layout's own params when
	 * these are not set.
	 */
	private ViewGroup.LayoutParams mItemLayoutParams;
	private int mTop;
	private int mWidth;
	private int mBottom;
	private int mNumberOfMaxVisibleItems;
	private int mItemsCount;
	private int mNumberOfVisibleitems;
	private int mRight;
	private int mLeft;


	public VirtualLinearLayout(Context context)
	{
		super(context);
		mItemViews = new LinkedListCycled<View>();
		init(context);
	}

	public VirtualLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mItemViews = new LinkedListCycled<View>();
		init(context);
	}

	public VirtualLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mItemViews = new LinkedListCycled<View>();
		init(context);
	}

	private void init(Context ctx)
	{
		setDrawingCacheEnabled(false);
	}

	public void setOnItemClickListener(View.OnClickListener listener)
	{
		mItemClick = listener;
	}

	public void setSpacing(int spacing)
	{
		mSpacing = spacing;
	}

	public void setItemLayoutparams(ViewGroup.LayoutParams lp)
	{
		mItemLayoutParams = lp;
		super.requestLayout();
	}

	public int getFirstVisibleItemPosition()
	{
		return mFirstItemPosition;
	}

	public View getFirstVisibleView()
	{
		return mItemViews.isEmpty() ? null : mItemViews.getFirst();
	}

	public void setVirtualData(int itemsCount, int selectedItem, Object tag)
	{
		reportDataChanged();
		setTag(tag);
		// A selected item outside 0..itemsCount-1 resets the first position to 0. For example,
		// with 10 items, a selection of 12 starts at item 0.
		if(selectedItem < 0)
		{
			mFirstItemPosition = 0;
		}
		else if(selectedItem < itemsCount)
		{
			mFirstItemPosition = selectedItem;
		}
		else
		{
			mFirstItemPosition = 0;
		}
		setItemsCount(itemsCount);
	}

	public void setLayoutEventsListener(VirtualLayoutEvents listener)
	{
		LogTv.d(TAG, "set events listener");
		mEventsListener = listener;
	}

	public void setVirtualScroll(int scrollX)
	{
		if(!mIsScrollBusy)
		{
			mIsScrollBusy = true;
			trackMotionScroll(scrollX);
			mIsScrollBusy = false;
		}
	}

	private void setItemsCount(int count)
	{
		if(mItemsCount != count)
		{
			mItemsCount = count;
			// measure(0, 0) passes UNSPECIFIED specs, so onMeasure takes the full virtual width.
			// For example, 5 items of width 100 with spacing 10 give 500 + 40 = 540.
			measure(0, 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		LogTv.d(TAG, "on measure. items count " + mItemsCount);
		if(mItemLayoutParams == null)
		{
			mItemLayoutParams = getLayoutParams();
		}

		if(!isEmpty())
		{
			int h = heightMeasureSpec;
			int hMode = MeasureSpec.getMode(heightMeasureSpec);
			int w = widthMeasureSpec;
			int wMode = MeasureSpec.getMode(widthMeasureSpec);
			int itemsCount = mItemsCount;


			// Only AT_MOST takes the size from the spec. In EXACTLY and UNSPECIFIED modes the
			// height comes from the item params and the width is the whole virtual strip.
			if(hMode != MeasureSpec.AT_MOST)
			{
				h = mItemLayoutParams.height;
			}
			else
			{
				h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			}


			if(wMode != MeasureSpec.AT_MOST)
			{
				w = calcSpacing(itemsCount) + mItemLayoutParams.width * itemsCount;
			}
			else
			{
				w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			}
			heightMeasureSpec = h;
			widthMeasureSpec = w;
		}

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		LogTv.d(TAG, "on layout r -" + r + ". items count - " + mItemsCount);
		// The parent's bounds act as the viewport, so the parent must be a View.
		View vp = (View) getParent();
		mRight = vp.getRight();
		mLeft = vp.getLeft();
		mWidth = vp.getWidth();
		mTop = t;
		mBottom = b;
		if (!isEmpty()) {
		    // Counts the items that fit in the parent, rounded to nearest, plus one. For example,
		    // a width of 1000 with items of 300 gives 3.33 + 0.5, truncated to 3, plus 1 = 4.
		    mNumberOfMaxVisibleItems = (int) ((float)mWidth / mItemLayoutParams.width + 0.5f) + 1;
		    initView();
		}
	}

	public void onDataChanged()
	{
		super.requestLayout();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		reportDataChanged();
		super.onDetachedFromWindow();
	}

	/**
	 * Ignores every request, including those from children rebound in getView, so item updates do
	 * not relayout the strip.
	 */
	@Override
	public void requestLayout()
	{
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Views past the visible count stay attached but are not drawn.
		final int count = mNumberOfVisibleitems;
		final long drawingTime = getDrawingTime();

		View child;
		for (int i = 0; i < count; i++) {
			child = mItemViews.get(i);
			drawChild(canvas, child,drawingTime);
		}
	}

	private void reportDataChanged()
	{
		if(mEventsListener != null && !mItemViews.isEmpty())
		{
			mEventsListener.onDataChanged(this);
		}
	}

	/**
	 * Lays out views from the first item until one item width past the viewport's right edge,
	 * reusing existing views in list order and creating any that are missing. Example: item width
	 * 300, spacing 10, viewport 1000 and first item 2. Then startX is 620 and the border is 1920.
	 * Items are placed at 620, 930, 1240, 1550 and 1860, and the next left edge of 2170 stops the
	 * loop with 5 views.
	 */
	private void initView()
	{
	    int firstItemPosition = getValidFirstItemPosition();
	    int itemW = mItemLayoutParams.width;
	    int startX = itemW * firstItemPosition + firstItemPosition * mSpacing;

	    int curRightEdge = startX;

	    final int rightBorder = curRightEdge + mRight - mLeft + itemW;
	    {
    	    mItemViews.normalize();
    	    int oldViewsL = mItemViews.getSize();
    	    int initViewsCount = 0;
    		for (int i = firstItemPosition, n = mItemsCount; i < n && curRightEdge <= rightBorder; i++, initViewsCount++) {
    		    int newRightEdge = curRightEdge + itemW;
    		    View v;
    		    if (initViewsCount < oldViewsL) {
    		        v = makeItemView(i, mItemViews.get(initViewsCount));
                    v.layout(curRightEdge, mTop, newRightEdge, mBottom);
    		    } else {
                    v = makeItemView(i, null);
                    v.layout(curRightEdge, mTop, newRightEdge, mBottom);
                    addViewInLayout(v, -1, v.getLayoutParams(), true);
                    mItemViews.add(v);
    		    }

    		    curRightEdge = newRightEdge + mSpacing;
    		}

    		// Views left over from an earlier, longer run lose their tag. They stay in the list
    		// but fall outside the drawn count.
    		for (int i = initViewsCount; i < oldViewsL; i++) {
    		    mItemViews.get(i).setTag(null);
    		}

    		if (curRightEdge > mSpacing) {
    		    curRightEdge -= mSpacing;
    		}

    		mNumberOfVisibleitems = initViewsCount;
	    }

        mFirstItemPosition = firstItemPosition;
        mCurrentVirtualScroll = startX;
        ((View) getParent()).scrollTo(startX, getScrollY());
	}

	private boolean isEmpty()
	{
		// True while there are no item params, no listener, or no items. Measure and layout then
		// skip all item work.
		return mItemLayoutParams == null || mEventsListener == null || mItemsCount <= 0;
	}

	/**
	 * New views must come back from getView with layout params. They are measured exactly to those
	 * params and get the item click listener. Recycled views are only rebound and keep their
	 * earlier measurement and listener.
	 */
	private View makeItemView(int position, View convertView)
	{
	    View view;
		if(convertView == null)
		{
		    view = mEventsListener.getView(this, null, position);
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			int widhtMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
			int heightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
			view.measure(widhtMeasureSpec, heightMeasureSpec);
            view.setOnClickListener(mItemClick);
		}
		else
		{
		    view = mEventsListener.getView(this, convertView, position);
		}

		return view;
	}

	private void trackMotionScroll(int x)
	{
	    // The direction is taken from the previous scroll x. Each call moves at most one view, so
	    // a large jump shifts the window by a single item.
	    if (mItemsCount > 0 && mCurrentVirtualScroll != x) {
    	    if (x > mCurrentVirtualScroll) {
    	        trackMotionToRight(x);
    	    } else {
    	        trackMotionToLeft(x);
    	    }

    	    mCurrentVirtualScroll = x;
	    }
	}

	private void trackMotionToRight(int x)
	{
	    if (checkEnd(x)) {
	        invalidate();
	    }
	}

    private void trackMotionToLeft(int x)
    {
        if (checkStart(x)) {
            invalidate();
        }
    }

	/**
	 * When the first view's left edge lies right of scrollX, and earlier items exist, the tail
	 * view is moved to the head. It is rebound to the previous position and placed one spacing to
	 * the left of the old first view.
	 */
	private boolean checkStart(int scrollX)
	{
	    boolean modified = false;
		View firstView = mItemViews.getFirst();
		int curLeft = firstView.getLeft();

		if (curLeft > scrollX && mFirstItemPosition > 0) {
		    int newFirstPos = mFirstItemPosition - 1;
            View lastView = mItemViews.moveLastToStart();
            mFirstItemPosition = newFirstPos;

            firstView = makeItemView(newFirstPos, lastView);

            int newItemRightBorder = curLeft - mSpacing;
            int newLeftBorder = newItemRightBorder - firstView.getWidth();
            firstView.layout(newLeftBorder, mTop, newItemRightBorder, mBottom);

            modified = true;
		}

		return modified;
	}

	private boolean checkEnd(int scrollX)
	{
	    boolean modified = false;
		View lastView = mItemViews.getLast();
		int curRight = lastView.getRight();
		final int newLastPosition = mFirstItemPosition + mNumberOfVisibleitems;
		// When the last view's right edge is no further right than scrollX plus the parent width,
		// the head view is moved to the tail. It is rebound to the next position after the visible
		// run and placed one spacing right of the old last view.
		if (curRight - mWidth <= scrollX && newLastPosition < mItemsCount) {
		    View firstView = mItemViews.moveFirstToEnd();
		    mFirstItemPosition++;

		    int newItemLeftBorder = curRight + mSpacing;
		    int newRightBorder = newItemLeftBorder + firstView.getWidth();
		    firstView = makeItemView(newLastPosition, firstView);
		    firstView.layout(newItemLeftBorder, mTop, newRightBorder, mBottom);

            modified = true;
		}

		return modified;
	}

	private int calcSpacing(int itemsCount)
	{
		// N items have N - 1 gaps between them, and zero or one item has no gap.
		return itemsCount > 1 ? mSpacing * (itemsCount - 1) : 0;
	}

	private int getValidFirstItemPosition() {
		int firstItemPosition;
		if (mFirstItemPosition < 0) {
			firstItemPosition = 0;
		} else {
			// Clamps the first position so the last screen is full. For example, 10 items with 4
			// visible give a limit of 6, so a first position of 8 becomes 6. When the limit is 0
			// or less, the position is kept as it is.
			int maxScreenPos = mItemsCount - mNumberOfMaxVisibleItems;
			firstItemPosition = (mFirstItemPosition > maxScreenPos) && (maxScreenPos > 0) ? maxScreenPos : mFirstItemPosition;
		}
		return firstItemPosition;
	}


	public interface VirtualLayoutEvents
	{
		/**
		 * convertView is null when a new view is needed, and otherwise a view being recycled for
		 * position.
		 */
		View getView(VirtualLinearLayout parent, View convertView, int position);

		/**
		 * Called when data is reset or the layout is detached, and only while child views exist.
		 */
		void onDataChanged(VirtualLinearLayout layout);
	}
}
