/*
 * A ViewGroup that places adapter items on a fixed-column grid of square cells. setAdapter creates
 * one child per item and runs placeItems, which gives each child a column, row, width and height
 * in cells. onMeasure turns the container width into a cell size, sizes the children from it and
 * tells the adapter when it changes. onLayout positions the children and applies any selection
 * asked for before layout. mPlaces must hold an entry for every child, so children must not be
 * added other than through setAdapter.
 */
package com.talnemex.tv.market.ui.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.talnemex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the cells of a MarketGridAdapter out on a grid of square cells. The row is
 * market_item_aspect_width x featured_items_width cells wide; each item takes its own cell width
 * and height and goes to the first free place, scanning rows from the top. Every item gets its
 * own view (the grid is meant to sit in a ScrollView), so the items can keep the cell they were
 * bound to.
 */
public class MarketGrid extends ViewGroup {

    private static final int GUTTER_DP = 4;

    private MarketGridAdapter mAdapter;
    private ScrollView mScrollView;
    /**
     * Columns per row: the product of two integer resources, for example 3 and 4 give 12.
     */
    private final int mColumns;
    /**
     * Gap between cells in pixels: 4 dp converted with the display density, for example 8 px at
     * density 2.
     */
    private final int mGutter;
    private boolean mHasTopGutter = true;
    /**
     * Column, row, width and height in cells of each child, in adapter order.
     */
    private int[][] mPlaces = new int[0][];
    private int mRows;
    private int mCellSize;
    /**
     * Last cell size reported to the adapter, or 0 when none; setAdapter resets it so a new
     * adapter is told as well.
     */
    private int mMeasuredCellSize;
    /**
     * Selection waiting for layout, or -1 for none.
     */
    private int mPendingSelection = -1;

    public MarketGrid(Context context) {
        this(context, null);
    }

    public MarketGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources res = context.getResources();
        mColumns = res.getInteger(R.integer.market_item_aspect_width) * res.getInteger(R.integer.featured_items_width);
        mGutter = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GUTTER_DP, res.getDisplayMetrics());
    }

    public void setAdapter(MarketGridAdapter adapter) {
        removeAllViews();
        mAdapter = adapter;
        mMeasuredCellSize = 0;
        if (adapter != null) {
            for (int i = 0, n = adapter.getCount(); i < n; i++) {
                // A null convert view makes a new view for every item, so nothing is recycled.
                addView(adapter.getView(i, null, this));
            }
        }
        // With a null adapter there are no children, so placeItems only clears the places.
        placeItems();
        requestLayout();
    }

    public void setHasTopGutter(boolean hasTopGutter) {
        mHasTopGutter = hasTopGutter;
        requestLayout();
    }

    /**
     * The scroll view holding the grid, used to bring the selection into view and to tell which
     * cells are shown.
     */
    public void setScrollView(ScrollView scrollView) {
        mScrollView = scrollView;
    }

    /**
     * Selects (focuses) the cell and scrolls it into view; -1 clears a selection held by this
     * grid. Before the first layout the request is kept until the cells are placed.
     */
    public void setSelection(int position) {
        mPendingSelection = -1;
        if (position < 0) {
            final View focused = getFocusedChild();
            if (focused != null) {
                focused.clearFocus();
            }
        } else if (position < getChildCount()) {
            // Before layout the child has no position and the scroll would go to the wrong place,
            // so the request waits for onLayout.
            if (isLayoutRequested() || getWidth() == 0) {
                mPendingSelection = position;
            } else {
                showChild(getChildAt(position));
            }
        }
    }

    /**
     * The focused cell, otherwise the first cell visible in the scroll view; -1 when neither
     * exists.
     */
    public int getSelectedItemIndexRoughly() {
        final View focused = getFocusedChild();
        if (focused != null) {
            return indexOfChild(focused);
        }
        if (mScrollView == null || getVisibility() != VISIBLE) {
            return -1;
        }
        final Rect r = new Rect(0, 0, getWidth(), getHeight());
        mScrollView.offsetDescendantRectToMyCoords(this, r);
        // top is the scroll view's visible top in grid coordinates and bottom its visible bottom;
        // the first child overlapping that band is returned.
        final int top = mScrollView.getScrollY() - r.top;
        final int bottom = top + mScrollView.getHeight();
        for (int i = 0, n = getChildCount(); i < n; i++) {
            final View child = getChildAt(i);
            if (child.getBottom() > top && child.getTop() < bottom) {
                return i;
            }
        }
        return -1;
    }

    public void onDestroyView() {
        removeAllViews();
        if (mAdapter != null) {
            mAdapter.onDestroy();
            mAdapter = null;
        }
        mScrollView = null;
        // Emptied together with the children, so mPlaces and the child list stay the same length.
        mPlaces = new int[0][];
    }

    private void showChild(View child) {
        child.requestFocus();
        if (mScrollView != null) {
            final Rect r = new Rect(0, 0, child.getWidth(), child.getHeight());
            mScrollView.offsetDescendantRectToMyCoords(child, r);
            // Scrolls so that the child's top is at the top of the scroll view.
            mScrollView.scrollTo(0, r.top);
        }
    }

    /**
     * Puts every item at the first free place, scanning rows top down and columns left to right.
     */
    private void placeItems() {
        final int count = getChildCount();
        mPlaces = new int[count][];
        mRows = 0;
        final List<boolean[]> taken = new ArrayList<boolean[]>();
        for (int i = 0; i < count; i++) {
            final MarketGridItem item = mAdapter.getMarketItem(i);
            int w = item.getCellWidth();
            // Widths are clamped to 1..mColumns, with WIDTH_ALL_RAW meaning a full row; heights
            // are at least 1.
            if (w == MarketGridItem.WIDTH_ALL_RAW || w > mColumns) {
                w = mColumns;
            } else if (w < 1) {
                w = 1;
            }
            final int h = Math.max(item.getCellHeight(), 1);
            // Rows are tried without an upper bound; a free place always exists below the last
            // taken row, because isFree treats rows not yet in taken as empty.
            for (int row = 0; mPlaces[i] == null; row++) {
                // Example with 12 columns: items of 8x2, 4x1 and 4x1 go to (0,0), (8,0) and (8,1).
                for (int col = 0; col + w <= mColumns && mPlaces[i] == null; col++) {
                    if (isFree(taken, col, row, w, h)) {
                        for (int y = row; y < row + h; y++) {
                            while (taken.size() <= y) {
                                taken.add(new boolean[mColumns]);
                            }
                            for (int x = col; x < col + w; x++) {
                                taken.get(y)[x] = true;
                            }
                        }
                        mPlaces[i] = new int[]{col, row, w, h};
                        mRows = Math.max(mRows, row + h);
                    }
                }
            }
        }
    }

    private static boolean isFree(List<boolean[]> taken, int col, int row, int w, int h) {
        // Rows past the end of taken hold nothing yet and count as free.
        for (int y = row; y < row + h && y < taken.size(); y++) {
            for (int x = col; x < col + w; x++) {
                if (taken.get(y)[x]) {
                    return false;
                }
            }
        }
        return true;
    }

    private int getTopGutter() {
        return mHasTopGutter ? mGutter : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int inner = width - getPaddingLeft() - getPaddingRight();
        // One cell plus the gutter after it; an item of n cells is n * mCellSize - mGutter wide.
        mCellSize = mColumns > 0 ? (inner + mGutter) / mColumns : 0;
        for (int i = 0, n = getChildCount(); i < n; i++) {
            final int[] p = mPlaces[i];
            // Example: 12 columns, an 8 px gutter and a 1000 px inner width give a cell of 84 px,
            // so an item 2 cells wide is 160 px.
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(Math.max(p[2] * mCellSize - mGutter, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(p[3] * mCellSize - mGutter, 0), MeasureSpec.EXACTLY));
        }
        // The adapter hears only of a changed cell size, so repeated measure passes do not call it
        // again.
        if (mAdapter != null && mCellSize > 0 && mCellSize != mMeasuredCellSize) {
            mMeasuredCellSize = mCellSize;
            mAdapter.onMeasureCell(mCellSize, mCellSize);
        }
        // Height is the top gutter plus mRows cells less the trailing gutter; for example 3 rows
        // of 84 px with an 8 px gutter give 8 + 252 - 8 = 252.
        final int height = mRows == 0 ? 0 : getTopGutter() + mRows * mCellSize - mGutter;
        // resolveSize keeps the wanted height within an AT_MOST limit and follows an EXACTLY spec.
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int left = getPaddingLeft();
        final int top = getPaddingTop() + getTopGutter();
        for (int i = 0, n = getChildCount(); i < n; i++) {
            final int[] p = mPlaces[i];
            final View child = getChildAt(i);
            // Each child sits at its cell's corner; its measured size already leaves the gutter
            // free to the right and below.
            final int x = left + p[0] * mCellSize;
            final int y = top + p[1] * mCellSize;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
        // A pending selection is applied once the children have positions, and it is cleared first
        // so it runs only once.
        if (mPendingSelection >= 0 && mPendingSelection < getChildCount()) {
            final View child = getChildAt(mPendingSelection);
            mPendingSelection = -1;
            showChild(child);
        }
    }
}
