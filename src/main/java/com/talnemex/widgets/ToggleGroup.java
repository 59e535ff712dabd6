/*
 * Linear layout that places added views in rows inflated from switcher_row, two per row, and
 * tracks one checked Checkable, unchecking the previous item when another is chosen. Plain addView
 * calls route through addViewInternal into rows, while addView with LayoutParams goes straight to
 * the layout, which is how rows themselves are added. Measuring and layout ask ViewSizeController
 * first and fall back to LinearLayout when it returns null.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.talnemex.baselib.R;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.List;

public class ToggleGroup extends LinearLayout {

    /**
     * Checkable items in the order added; setChecked(int) indexes this list.
     */
    private List<Checkable> mToggleItems = new ArrayList<Checkable>();
    private final ViewSizeController mSizeController;
    /**
     * Count of all views placed in rows, Checkable or not; it decides the row of the next one.
     */
    private int mSize;
    private int mNumColumns = 2;
    private Checkable mCheckedItem = null;

	public ToggleGroup(Context context) {
		super(context);
        mSizeController = new ViewSizeController(this);
	}

	public ToggleGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
        mSizeController = new ViewSizeController(this, attrs);
	}

	public ToggleGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        mSizeController = new ViewSizeController(this, attrs);
	}

    public void setChecked(int index) {
        // Any index out of range, negatives included, clears the selection.
        if (index >= 0 && index < mToggleItems.size()) {
            setCheckedInternal(mToggleItems.get(index));
        } else {
            setCheckedInternal(null);
        }
    }

    public void setChecked(View item) {
        // A view that is not Checkable throws ClassCastException, which is logged and leaves the
        // selection as it was.
        try {
            setCheckedInternal((Checkable) item);
        } catch (Exception e) {
            LogTv.e(this, e);
        }
    }

    private void setCheckedInternal(Checkable item) {
        // Choosing the current item does nothing; otherwise the old item is unchecked before the
        // new one is checked.
        if (item != mCheckedItem) {
            if (mCheckedItem != null) {
                mCheckedItem.setChecked(false);
            }
            if (item != null) {
                item.setChecked(true);
            }
            mCheckedItem = item;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A null Size means the controller leaves measuring to LinearLayout.
        final ViewSizeController.Size ss = mSizeController.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ss == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(ss.getWidthMeasuredSpec(), ss.getHeightMeasuredSpec());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final ViewSizeController.Layout ll = mSizeController.onLayout(changed, left, top, right, bottom);
        if (ll == null) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            super.onLayout(changed, ll.getLeft(), ll.getTop(), ll.getRight(), ll.getBottom());
        }
    }

    public void clear() {
        // Empties each row but keeps the row views, so later adds reuse them: with two empty rows
        // the next add gives mSize 1, not over 4, and goes into row 0. The old checked item is
        // forgotten without being unchecked.
        if (mSize != 0) {
            for (int i = 0; i < getChildCount(); i++) {
                ((ViewGroup)getChildAt(i)).removeAllViews();
            }
            mToggleItems.clear();
            mCheckedItem = null;
            mSize = 0;
        }
    }

	@Override
	public void addView(View child) {
		addViewInternal(child);
	}

	@Override
	public void addView(View child, int index) {
		addViewInternal(child);
	}

	@Override
	public void addView(View child, int width, int height) {
		addViewInternal(child);
	}

	/**
	 * LayoutParams overloads skip row placement; addViewInternal uses one of them to add new rows.
	 */
	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		super.addView(child, params);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
	}

	private void addViewInternal(View view) {
        if (view instanceof Checkable) {
            final Checkable item = (Checkable) view;
            mToggleItems.add(item);
        }

        // Assumes every direct child is a row made by this method, since the row index is derived
        // from mSize.
        int numRows = getChildCount();
        ViewGroup switchRow = null;

        // A row is inflated once mSize passes the capacity of existing rows: with one row, the
        // third view (3 > 2) opens a second row, and the fourth (4, not over 4) goes to row
        // (4-1)/2 = 1.
        if (++mSize > mNumColumns*numRows) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Inflated with this as parent for its layout params but not attached, then added
                // through the LayoutParams overload so it is not taken as an item.
                switchRow = (ViewGroup) inflater.inflate(R.layout.switcher_row, this, false);
                super.addView(switchRow, -1, switchRow.getLayoutParams());
            }
        } else {
            switchRow = (ViewGroup) getChildAt((mSize-1)/mNumColumns);
        }

        switchRow.addView(view);
	}
}
