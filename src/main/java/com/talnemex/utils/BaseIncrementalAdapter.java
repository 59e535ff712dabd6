/*
 * List adapter that asks its subclass for more items as the user scrolls near the end and appends
 * them when they arrive. getView triggers startIncrementalLoading once per batch. The subclass
 * must answer with onFinishIncrementalLoading, which clears the in-progress flag; an empty answer
 * stops any further requests.
 */
package com.talnemex.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseIncrementalAdapter<T>  extends SimpleItemsAdapter<T>{

    private static int mRequestMoreOnPositionFromEnd = 5;


    private boolean mIncrementalLoadingComplete = false;
    private boolean mIncrementalLoadingInProgress = false;

    public BaseIncrementalAdapter(LayoutInflater inflater, int layoutId, List<T> items) {
        super(inflater, layoutId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(!mIncrementalLoadingInProgress && !mIncrementalLoadingComplete && mRequestMoreOnPositionFromEnd >= 0) {
            int size = this.getCount();
            // Example: with 20 items, position 15 gives 5 <= 5, so loading starts with
            // alreadyLoaded 20.
            if((size - position) <= mRequestMoreOnPositionFromEnd) {
                mIncrementalLoadingInProgress = true;
                startIncrementalLoading(size);
            }
        }

        return super.getView(position, convertView, parent);
    }

    protected abstract void startIncrementalLoading(int alreadyLoaded);

    public void onFinishIncrementalLoading(final List<T> result) {

        if(result.size() == 0) {
            mIncrementalLoadingComplete = true;
        } else {
            mItems.addAll(result);
            notifyDataSetChanged();
        }

        mIncrementalLoadingInProgress = false;
    }
}
