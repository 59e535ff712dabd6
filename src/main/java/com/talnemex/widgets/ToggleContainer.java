/*
 * Aspect layout that acts as one checkable unit: every addView overload records Checkable
 * children, and a check change shows or hides the child with id toggle_marker and pushes the same
 * state to the recorded children. The marker is looked up after inflation, so a layout without it
 * never changes state through setChecked.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.talnemex.baselib.R;

import java.util.ArrayList;
import java.util.List;

public class ToggleContainer extends AspectRelativeLayout implements Checkable {

    /**
     * Direct Checkable children only; views nested deeper are not reached.
     */
    private final List<Checkable> mCheckItems = new ArrayList<Checkable>();
    private boolean mIsChecked;
    private View mToggleMarker;

    public ToggleContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ToggleContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleContainer(Context context) {
        super(context);
    }

    private void init() {
        // Starts unchecked with the marker hidden, whatever the layout set.
        mIsChecked = false;
        mToggleMarker = findViewById(R.id.toggle_marker);
        if (mToggleMarker != null) {
            mToggleMarker.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init();
    }

    @Override
    public void addView(View child) {
        addViewInternal(child);
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        addViewInternal(child);
        super.addView(child, index);
    }

    @Override
    public void addView(View child, int width, int height) {
        addViewInternal(child);
        super.addView(child, width, height);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addViewInternal(child);
        super.addView(child, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        addViewInternal(child);
        super.addView(child, index, params);
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // No-op when the state is unchanged or there is no marker; mIsChecked then keeps its old
        // value.
        if (mIsChecked != checked && mToggleMarker != null) {
            dispatchCheckState(checked);
        }
    }

    @Override
    public void toggle() {
        setChecked(!mIsChecked);
    }

    private void dispatchCheckState(boolean isChecked) {
        // State, marker and children are updated together so isChecked matches what is shown.
        mIsChecked = isChecked;

        int vis = isChecked ? View.VISIBLE : View.INVISIBLE;
        mToggleMarker.setVisibility(vis);

        // set state for internal checkables
        for (Checkable item : mCheckItems) {
            item.setChecked(isChecked);
        }
    }

    private void addViewInternal(View view) {
        if (view instanceof Checkable) {
            mCheckItems.add((Checkable) view);
        }
    }
}
