/*
 * populate recomputes mOffsets, clamps mCurItem and asks the PagerAdapter to create the pages in
 * its window and destroy the rest, all inside startUpdate and finishUpdate. onMeasure and onLayout
 * size and place each live page from mOffsets, so mOffsets and mItems must agree before a layout.
 * Touches move the whole group with scrollTo, limited during a drag to the neighbouring page tops.
 * On release, settle picks the target page, calls populate and starts a Scroller animation that
 * computeScroll advances frame by frame.
 */
package com.talnemex.widgets.verticalpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pager that stacks its pages vertically and settles on page tops. A page is as high as the pager
 * unless the adapter is an IPagerAdapterVertical, whose getPageHeight gives the page height as a
 * fraction of the pager height. Pages are instantiated for the current page, its neighbours and
 * one pager height below the next page, which covers everything a drag can show: a drag moves at
 * most to the top of a neighbouring page.
 */
public class VerticalViewPager extends ViewGroup {

	private static final int MIN_FLING_DISTANCE_DP = 25;
	private static final int MAX_SETTLE_DURATION_MS = 600;

	/**
	 * Pairs the adapter's page object with its position; dataSetChanged updates the position when
	 * the adapter reorders pages.
	 */
	private static final class ItemInfo {
		final Object object;
		int position;

		ItemInfo(Object object, int position) {
			this.object = object;
			this.position = position;
		}
	}

	/**
	 * All live pages, in no particular order; lookups scan the list.
	 */
	private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
	private PagerAdapter mAdapter;
	private int mCurItem;
	/**
	 * Top of every page and, last, the bottom of the last page, in pager heights.
	 */
	private float[] mOffsets = new float[1];

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	private final int mFlingDistance;
	private boolean mIsBeingDragged;
	/**
	 * Set when a gesture turns out horizontal or a child can scroll it; no more drag tests are
	 * made until the gesture ends.
	 */
	private boolean mIsUnableToDrag;
	private float mDownX;
	private float mDownY;
	/**
	 * The finger y already applied to the scroll, including the fraction carried over by
	 * performDrag.
	 */
	private float mLastY;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataSetChanged();
		}

		@Override
		public void onInvalidated() {
			dataSetChanged();
		}
	};

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledPagingTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mFlingDistance = (int) (MIN_FLING_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
	}

	public void setAdapter(PagerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
			// Every live page of the old adapter is destroyed in one update batch before the
			// switch.
			mAdapter.startUpdate(this);
			for (ItemInfo ii : mItems) {
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
			mAdapter.finishUpdate(this);
			mItems.clear();
			removeAllViews();
			mCurItem = 0;
			// The scroll is reset so the new adapter's first page starts at the top.
			scrollTo(0, 0);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
			populate();
		}
		requestLayout();
	}

	public PagerAdapter getAdapter() {
		return mAdapter;
	}

	public int getCurrentItem() {
		return mCurItem;
	}

	/**
	 * Makes the given page current without animation, reading the page heights again.
	 */
	public void forcePopulate(int item) {
		// Not clamped here; populate clamps the item. Aborting the scroller stops a running settle
		// from overriding the new page.
		mCurItem = item;
		mScroller.abortAnimation();
		populate();
	}

	private float getPageHeightFactor(int position) {
		// Adapters other than IPagerAdapterVertical use the default height.
		return mAdapter instanceof IPagerAdapterVertical
				? ((IPagerAdapterVertical) mAdapter).getPageHeight(position)
				: IPagerAdapterVertical.DEFAULT_PAGE_HEIGHT;
	}

	private int getPageTop(int position) {
		// Example: an offset of 1.5 on an 800-pixel-high pager gives a top of 1200.
		return Math.round(mOffsets[position] * getHeight());
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo ii : mItems) {
			if (ii.position == position) {
				return ii;
			}
		}
		return null;
	}

	private ItemInfo infoForChild(View child) {
		for (ItemInfo ii : mItems) {
			if (mAdapter.isViewFromObject(child, ii.object)) {
				return ii;
			}
		}
		return null;
	}

	private void populate() {
		if (mAdapter == null) {
			return;
		}
		final int count = mAdapter.getCount();
		mCurItem = Math.max(0, Math.min(mCurItem, count - 1));
		mOffsets = new float[count + 1];
		for (int i = 0; i < count; i++) {
			mOffsets[i + 1] = mOffsets[i] + getPageHeightFactor(i);
		}
		// Example: with offsets [0, 1, 1.5, 2.5] and current page 1, the window runs from 0 to
		// offsets[2] + 1 = 2.5, so pages 0, 1 and 2 are kept.
		final float top = count == 0 ? 0 : mOffsets[Math.max(mCurItem - 1, 0)];
		final float bottom = count == 0 ? 0 : mOffsets[Math.min(mCurItem + 1, count - 1)] + 1;

		mAdapter.startUpdate(this);
		for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
			final ItemInfo ii = it.next();
			// Comparisons are strict, so a page that only touches an edge of the window is
			// destroyed.
			if (ii.position >= count || mOffsets[ii.position + 1] <= top || mOffsets[ii.position] >= bottom) {
				mAdapter.destroyItem(this, ii.position, ii.object);
				it.remove();
			}
		}
		for (int i = 0; i < count; i++) {
			if (mOffsets[i + 1] > top && mOffsets[i] < bottom && infoForPosition(i) == null) {
				mItems.add(new ItemInfo(mAdapter.instantiateItem(this, i), i));
			}
		}
		final ItemInfo cur = infoForPosition(mCurItem);
		if (cur != null) {
			// The adapter is told which live page is the current one.
			mAdapter.setPrimaryItem(this, mCurItem, cur.object);
		}
		mAdapter.finishUpdate(this);
		// The offsets may have changed, so every page needs measuring and placing again.
		requestLayout();
	}

	private void dataSetChanged() {
		mAdapter.startUpdate(this);
		for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
			final ItemInfo ii = it.next();
			// POSITION_NONE destroys the page and POSITION_UNCHANGED leaves it alone. Any other
			// value moves the page, and the current item follows its page.
			final int newPos = mAdapter.getItemPosition(ii.object);
			if (newPos == PagerAdapter.POSITION_NONE) {
				mAdapter.destroyItem(this, ii.position, ii.object);
				it.remove();
			} else if (newPos != PagerAdapter.POSITION_UNCHANGED) {
				if (ii.position == mCurItem) {
					mCurItem = newPos;
				}
				ii.position = newPos;
			}
		}
		mAdapter.finishUpdate(this);
		// populate then rebuilds the offsets for the new count and creates any page now missing
		// from the window.
		populate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The pager takes the size its parent offers, and each page gets the full width inside the
		// padding.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		final int height = getMeasuredHeight();
		final int widthSpec = MeasureSpec.makeMeasureSpec(
				getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		for (int i = 0, n = getChildCount(); i < n; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final ItemInfo ii = infoForChild(child);
				// The height is the difference of the rounded edges, so pages tile without gaps.
				// Example: for a pager height of 801 and offsets 1 and 1.5, 1202 - 801 gives 401.
				final int pageHeight = ii == null ? height
						: Math.round(mOffsets[ii.position + 1] * height) - Math.round(mOffsets[ii.position] * height);
				child.measure(widthSpec, MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int height = b - t;
		for (int i = 0, n = getChildCount(); i < n; i++) {
			final View child = getChildAt(i);
			final ItemInfo ii = infoForChild(child);
			if (ii != null && child.getVisibility() != GONE) {
				// Pages sit at their place in the whole stack, and scrolling moves the view over
				// them.
				final int top = Math.round(mOffsets[ii.position] * height);
				child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
		// Outside a drag or animation, the scroll snaps to the current page top, which keeps the
		// page aligned after a resize or populate.
		if (!mIsBeingDragged && mScroller.isFinished()) {
			scrollTo(0, getPageTop(mCurItem));
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame moves to the animation's y and asks for another frame until the scroller
			// finishes.
			scrollTo(0, mScroller.getCurrY());
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/**
	 * Tells whether a view under (x, y), or v itself when checkV is set, can scroll vertically
	 * against a finger move of dy, in which case the pager leaves the gesture to it.
	 */
	protected boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
		if (v instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) v;
			final int scrollX = v.getScrollX();
			final int scrollY = v.getScrollY();
			// Children are walked from last to first, so the one drawn on top is tested first.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				final View child = group.getChildAt(i);
				// The point is translated into the child's coordinates, including the parent's
				// scroll.
				final int cx = x + scrollX - child.getLeft();
				final int cy = y + scrollY - child.getTop();
				if (cx >= 0 && cx < child.getWidth() && cy >= 0 && cy < child.getHeight()
						&& canScroll(child, true, dy, cx, cy)) {
					return true;
				}
			}
		}
		// canScrollVertically with -dy: a finger moving down, dy > 0, asks whether the view can
		// scroll up.
		return checkV && ViewCompat.canScrollVertically(v, -dy);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// The end of a gesture clears the drag state and is never intercepted.
			endDrag();
			return false;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = mLastY = ev.getY();
			mIsUnableToDrag = false;
			// Touching a settling pager catches the page.
			mIsBeingDragged = !mScroller.isFinished();
			// Aborting stops the scroll where it is, and a caught page is then dragged from there.
			mScroller.abortAnimation();
		} else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged && !mIsUnableToDrag) {
			final float dy = ev.getY() - mDownY;
			final float dx = Math.abs(ev.getX() - mDownX);
			// Example: with a slop of 16, dy 20 and dx 5 count as a vertical drag.
			if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > dx) {
				if (canScroll(this, false, (int) dy, (int) ev.getX(), (int) ev.getY())) {
					// A child that can scroll in that direction keeps the whole gesture.
					mIsUnableToDrag = true;
				} else {
					startDrag(ev.getY());
				}
			} else if (dx > mTouchSlop) {
				// A mostly horizontal gesture is given up for its remainder.
				mIsUnableToDrag = true;
			}
		}
		// Velocity is tracked from the intercept stage, so the tracker already has the early
		// events when dragging starts.
		trackVelocity(ev);
		// Returning true takes the rest of the gesture from the children.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no pages there is nothing to move, so touches are not consumed.
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mScroller.abortAnimation();
				mDownX = ev.getX();
				mDownY = mLastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// This path handles touches no child took, so a drag starts after the slop without
				// the direction tests.
				if (!mIsBeingDragged && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
					startDrag(ev.getY());
				}
				if (mIsBeingDragged) {
					performDrag(ev.getY());
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mIsBeingDragged) {
					// Pixels per second, capped at the system maximum.
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					// Both the velocity and the distance are positive for a finger moving down.
					settle((int) mVelocityTracker.getYVelocity(), (int) (ev.getY() - mDownY));
				}
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					// A cancelled drag settles on the nearest page, with no fling.
					settle(0, 0);
				}
				endDrag();
				break;
			default:
				break;
		}
		return true;
	}

	private void startDrag(float y) {
		mIsBeingDragged = true;
		mLastY = y;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void endDrag() {
		mIsBeingDragged = false;
		mIsUnableToDrag = false;
		if (mVelocityTracker != null) {
			// The tracker is recycled at the end of every gesture, and trackVelocity obtains a new
			// one on the next event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	/**
	 * Follows the finger, no further than the tops of the pages next to the current one.
	 */
	private void performDrag(float y) {
		final int count = mAdapter.getCount();
		// Example: with offsets [0, 1, 1.5, 2.5], current page 1 and a height of 800, the scroll
		// stays between 0 and 1200.
		final int minY = getPageTop(Math.max(mCurItem - 1, 0));
		final int maxY = getPageTop(Math.min(mCurItem + 1, count - 1));
		// Moving the finger up lowers y and raises the scroll, which shows the pages below.
		final float scrollY = Math.max(minY, Math.min(maxY, getScrollY() + mLastY - y));
		// The fraction lost to the integer scroll is carried into the next move.
		mLastY = y + (scrollY - (int) scrollY);
		scrollTo(0, (int) scrollY);
	}

	/**
	 * Picks the page to settle on: a fling goes on in its direction, otherwise the page showing
	 * more than half of itself wins.
	 */
	private void settle(int velocity, int distance) {
		final int height = getHeight();
		final int count = mAdapter.getCount();
		if (height == 0) {
			return;
		}
		// The scroll position in pager heights; the loop below finds the page whose range contains
		// it.
		final float position = (float) getScrollY() / height;
		int page = 0;
		while (page < count - 1 && mOffsets[page + 1] <= position) {
			page++;
		}
		final float pageHeight = mOffsets[page + 1] - mOffsets[page];
		final float fraction = pageHeight > 0 ? (position - mOffsets[page]) / pageHeight : 0;
		int target;
		// A fling needs both enough travel and enough speed. A downward fling settles on the page
		// at the top of the screen, and an upward one on the next page, but never more than one
		// past the current page.
		if (Math.abs(distance) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
			target = velocity > 0 ? page : Math.min(page + 1, mCurItem + 1);
		} else {
			// Example: at position 1.3, with page 1 running from 1 to 1.5, the fraction is 0.6, so
			// page 2 wins.
			target = fraction >= 0.5f ? page + 1 : page;
		}
		mCurItem = Math.max(0, Math.min(target, count - 1));
		// populate runs before the target top is read, so the offsets are current and the
		// destination page exists.
		populate();
		final int dy = getPageTop(mCurItem) - getScrollY();
		if (dy != 0) {
			// 100 ms plus a share proportional to the distance, capped. Example: a height of 800
			// and dy 400 give 100 + 300 = 400 ms.
			final int duration = Math.min(MAX_SETTLE_DURATION_MS, 100 + Math.abs(dy) * MAX_SETTLE_DURATION_MS / height);
			mScroller.startScroll(0, getScrollY(), 0, dy, duration);
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
}
