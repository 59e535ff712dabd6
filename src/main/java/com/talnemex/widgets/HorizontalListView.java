/*
 * Every movement goes through scrollByPixels: drags, flings, layouts and selection changes. It
 * shifts the children, recycles views that leave either edge into per-type scrap lists, fills both
 * ends through makeView and clamps the row so neither end of the list leaves a gap. onLayout
 * rebuilds the row from a single view when the size, the data or a pending position changes, then
 * lets scrollByPixels fill the rest. A GestureDetector is fed from both onInterceptTouchEvent and
 * onTouchEvent, and mDragging decides whether the list takes a gesture away from its children.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Horizontal list: lays the adapter's views out in a row, recycles the ones that leave the view,
 * scrolls with drags and flings, and moves a selection with the D-pad. setSelection puts the item
 * at the left edge.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Adapter position of the first child.
     */
    private int mFirstPosition;
    /**
     * An adapter position that may lie outside the current children; makeView applies the selected
     * state as views are created.
     */
    private int mSelectedPosition = INVALID_POSITION;
    /**
     * Position to show at the left edge on the next layout.
     */
    private int mPendingPosition = INVALID_POSITION;
    /**
     * Set by the observer and by setAdapter; the next onLayout then rebuilds all children instead
     * of updating them.
     */
    private boolean mDataChanged;
    /**
     * Set once a drag is judged mostly horizontal and cleared on every ACTION_DOWN; while it is
     * true, onInterceptTouchEvent takes the gesture from the children.
     */
    private boolean mDragging;
    /**
     * The fling always starts at x 0, so this holds the scroller's x from the previous frame and
     * each frame scrolls by the difference.
     */
    private int mLastFlingX;
    private final Scroller mScroller;
    private final GestureDetector mGesture;
    /**
     * Scrap views keyed by item view type and reused as convertView by makeView; emptied on every
     * rebuild in onLayout.
     */
    private final SparseArray<ArrayList<View>> mRecycled = new SparseArray<ArrayList<View>>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any change to the data rebuilds the row on the next layout.
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: if getCurrX moves from 80 to 120, this frame scrolls the row 40 pixels.
            if (mScroller.computeScrollOffset()) {
                final int x = mScroller.getCurrX();
                final boolean atEnd = scrollByPixels(x - mLastFlingX);
                mLastFlingX = x;
                // Stops the fling once an end of the list is reached, so no more frames are
                // posted.
                if (atEnd) {
                    mScroller.forceFinished(true);
                } else {
                    post(this);
                }
            }
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling. Returning true is needed for GestureDetector
                // to report the scroll and fling that follow.
                mScroller.forceFinished(true);
                removeCallbacks(mFlingRunnable);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mDragging) {
                    // A mostly vertical drag is left to the parent.
                    if (e1 == null || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
                        return false;
                    }
                    mDragging = true;
                    if (getParent() != null) {
                        // Keeps the parent from taking the horizontal drag once it has started.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                // GestureDetector gives distanceX as the previous x minus the current x, so moving
                // the finger left scrolls the row left.
                scrollByPixels((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!mDragging) {
                    return false;
                }
                mLastFlingX = 0;
                // The velocity is negated because a leftward swipe, with a negative velocity, must
                // scroll by positive dx. The bounds are unlimited, and scrollByPixels ends the
                // fling at either end of the list.
                mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                post(mFlingRunnable);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only x is tested. Children are kept in adapter order, so index i is position
                // mFirstPosition + i.
                for (int i = 0, n = getChildCount(); i < n; i++) {
                    final View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        final int position = mFirstPosition + i;
                        selectPosition(position);
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // The old adapter must stop triggering layouts on this view.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mFirstPosition = 0;
        mSelectedPosition = INVALID_POSITION;
        mDataChanged = true;
        // Focusable so that D-pad keys reach onKeyDown.
        setFocusable(true);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // Gives null when nothing is selected or the selected item is not laid out. With
        // INVALID_POSITION (-1) and mFirstPosition 0, the index is -1.
        final int index = mSelectedPosition - mFirstPosition;
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    /**
     * Selects the item and shows it at the left edge.
     */
    @Override
    public void setSelection(int position) {
        // The jump happens in the next onLayout, which builds the row starting from this position.
        mSelectedPosition = position;
        mPendingPosition = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            removeAllViewsInLayout();
            mRecycled.clear();
            invalidate();
            return;
        }
        if (changed || mDataChanged || mPendingPosition != INVALID_POSITION) {
            // Rebuilds the row from the pending position, or from the first item at its old place.
            final boolean pending = mPendingPosition != INVALID_POSITION;
            // Without a pending jump, the first view keeps its current left edge. Example: a first
            // child at -40 is rebuilt at -40, so the scroll position survives the rebuild.
            final int offset = !pending && getChildCount() > 0 ? getChildAt(0).getLeft() : 0;
            if (pending) {
                mFirstPosition = mPendingPosition;
            }
            removeAllViewsInLayout();
            mRecycled.clear();
            mDataChanged = false;
            mPendingPosition = INVALID_POSITION;
            // Example: with 5 items, a first position of 9 becomes 4. An empty adapter gives
            // min(…, -1) = -1, which is then raised to 0.
            mFirstPosition = Math.max(0, Math.min(mFirstPosition, mAdapter.getCount() - 1));
            if (mAdapter.getCount() > 0) {
                // Only the first view is built here; scrollByPixels(0) below fills the rest of the
                // row and clamps the ends.
                final View first = makeView(mFirstPosition, -1);
                first.layout(offset, getPaddingTop(), offset + first.getMeasuredWidth(),
                        getPaddingTop() + first.getMeasuredHeight());
            }
        }
        // Runs on every layout, including passes with no rebuild, so gaps are filled and the ends
        // stay clamped.
        scrollByPixels(0);
    }

    /**
     * Moves the row dx pixels to the left, adding and recycling views at the edges.
     *
     * @return true when an end of the list stopped the move
     */
    private boolean scrollByPixels(int dx) {
        if (mAdapter == null) {
            return true;
        }
        final int count = mAdapter.getCount();
        final int width = getWidth();
        // Children move by -dx, so a positive dx shifts the row left.
        offsetChildren(-dx);
        // Views wholly past the left edge are recycled while their index still maps to
        // mFirstPosition + index; the position advances only afterwards, as recycle requires.
        while (getChildCount() > 0 && getChildAt(0).getRight() <= 0) {
            recycle(0);
            mFirstPosition++;
        }
        while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() >= width) {
            recycle(getChildCount() - 1);
        }
        // If a large step removed every child, the first position is kept within the adapter range
        // and filling restarts from x 0.
        if (getChildCount() == 0) {
            mFirstPosition = Math.max(0, Math.min(mFirstPosition, count - 1));
        }
        int right = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : 0;
        // Example: a width of 1000, a last right edge of 700 and items 200 wide add two views, and
        // right reaches 1100.
        for (int pos = mFirstPosition + getChildCount(); right < width && pos < count; pos++) {
            final View v = makeView(pos, -1);
            v.layout(right, getPaddingTop(), right + v.getMeasuredWidth(), getPaddingTop() + v.getMeasuredHeight());
            right += v.getMeasuredWidth();
        }
        // Fills a gap opened on the left when the row moved right.
        fillLeft();
        // Keeps the ends of the list at the edges of the view.
        boolean atEnd = false;
        if (getChildCount() > 0) {
            final View first = getChildAt(0);
            final View last = getChildAt(getChildCount() - 1);
            int shift = 0;
            // When the last item is in view with space after it, the row is shifted right to close
            // the gap. Example: width 1000 and a last right edge of 900 give a shift of 100.
            if (mFirstPosition + getChildCount() == count && last.getRight() < width) {
                shift = width - last.getRight();
                atEnd = true;
            }
            // The start wins over the end: if the shift would open a gap before item 0, the row is
            // aligned to the left edge instead. This also covers lists narrower than the view.
            if (mFirstPosition == 0 && first.getLeft() + shift > 0) {
                shift = -first.getLeft();
                atEnd = true;
            }
            if (shift != 0) {
                offsetChildren(shift);
                // Shifting right can open a gap on the left, which is filled again.
                fillLeft();
            }
        }
        invalidate();
        // Also true when the clamp only kept a short list in place, which ends a running fling.
        return atEnd;
    }

    /**
     * Adds views before the first child, right to left, until the left edge is covered or position
     * 0 is reached.
     */
    private void fillLeft() {
        if (getChildCount() == 0) {
            return;
        }
        int left = getChildAt(0).getLeft();
        while (left > 0 && mFirstPosition > 0) {
            mFirstPosition--;
            final View v = makeView(mFirstPosition, 0);
            v.layout(left - v.getMeasuredWidth(), getPaddingTop(), left, getPaddingTop() + v.getMeasuredHeight());
            left -= v.getMeasuredWidth();
        }
    }

    private void offsetChildren(int dx) {
        for (int i = 0, n = getChildCount(); i < n; i++) {
            getChildAt(i).offsetLeftAndRight(dx);
        }
    }

    /**
     * index -1 appends the view and 0 puts it first. Items with a negative view type never get a
     * scrap view.
     */
    private View makeView(int position, int index) {
        final int type = mAdapter.getItemViewType(position);
        final ArrayList<View> scrap = type >= 0 ? mRecycled.get(type) : null;
        // Takes the most recently recycled view of the same type.
        final View convertView = scrap != null && !scrap.isEmpty() ? scrap.remove(scrap.size() - 1) : null;
        final View v = mAdapter.getView(position, convertView, this);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            // Views without layout params default to their natural width and the full height.
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(v, index, lp, true);
        // Set on every view because a recycled view may still carry an old selected state.
        v.setSelected(position == mSelectedPosition);
        // The height inside the padding, never negative before the first layout.
        final int height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
        // A fixed width is measured exactly; any other width is left unspecified, so the view
        // takes its natural width.
        final int widthSpec = lp.width >= 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // MATCH_PARENT fills the inner height exactly, and WRAP_CONTENT is capped at it.
        final int heightSpec = lp.height >= 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(height, lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        v.measure(widthSpec, heightSpec);
        return v;
    }

    private void recycle(int index) {
        final View v = getChildAt(index);
        // The type is looked up by the view's position, so mFirstPosition must not be changed yet
        // for this index.
        final int type = mAdapter.getItemViewType(mFirstPosition + index);
        if (type >= 0) {
            ArrayList<View> scrap = mRecycled.get(type);
            if (scrap == null) {
                scrap = new ArrayList<View>();
                mRecycled.put(type, scrap);
            }
            scrap.add(v);
        }
        // removeViewInLayout detaches the view without requesting another layout.
        removeViewInLayout(v);
    }

    /**
     * Moves the selection, scrolls the item into view and tells the selection listener.
     */
    private void selectPosition(int position) {
        View v = getSelectedView();
        if (v != null) {
            v.setSelected(false);
        }
        mSelectedPosition = position;
        v = getSelectedView();
        // When the new item is not laid out, it becomes the pending position and appears at the
        // left edge after the next layout.
        if (v == null) {
            mPendingPosition = position;
            requestLayout();
        } else {
            // Scrolls just enough to bring the item fully into view. Example: a left edge of -30
            // calls scrollByPixels(-30), which moves the row 30 pixels right.
            if (v.getLeft() < 0) {
                scrollByPixels(v.getLeft());
            } else if (v.getRight() > getWidth()) {
                scrollByPixels(v.getRight() - getWidth());
            }
            // Looked up again because the scroll can add, recycle or shift children and change
            // which index holds the selection.
            v = getSelectedView();
            if (v != null) {
                v.setSelected(true);
            }
        }
        final OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null) {
            // The listener can get a null view when the item will only be laid out later.
            listener.onItemSelected(this, v, position, mAdapter.getItemId(position));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mAdapter != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (mSelectedPosition > 0) {
                        selectPosition(mSelectedPosition - 1);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // With no selection, mSelectedPosition is -1; Right then selects item 0, and
                    // Left does nothing.
                    if (mSelectedPosition < mAdapter.getCount() - 1) {
                        selectPosition(mSelectedPosition + 1);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // The click fires only when the selected item is currently laid out.
                    final View v = getSelectedView();
                    if (v != null) {
                        performItemClick(v, mSelectedPosition, mAdapter.getItemId(mSelectedPosition));
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Every gesture starts undragged, so children get touches until onScroll sees a
            // horizontal drag.
            mDragging = false;
        }
        // The detector sees each event here while children still handle it, and returns true once
        // mDragging is set.
        mGesture.onTouchEvent(ev);
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_DOWN always passes onInterceptTouchEvent first, which gave it to the detector.
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            mGesture.onTouchEvent(ev);
        }
        // Consumes every event so that the rest of the gesture keeps arriving here.
        return true;
    }
}
