/*
 * Backs an Android list view with a List and recycles row views. getView inflates and tags a row
 * only when the list view offers none to reuse, then always hands the row's tag to fillData.
 * Subclasses choose the layout and build the view holder, while count, item and id come straight
 * from the list.
 */
package com.talnemex.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list of items. Each row view is inflated once from getLayoutRes, tagged with
 * createTag and filled through fillData on every bind.
 */
public abstract class BaseItemsAdapter<T> extends BaseAdapter {
    /**
     * The caller's list is kept, not copied, so later changes to it show up on the next getCount
     * or getView.
     */
    protected final List<T> mItems;
    private final LayoutInflater mInflater;

    public BaseItemsAdapter(LayoutInflater inflater, List<T> items) {
        mInflater = inflater;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(final int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object tag;
        // A recycled convertView must carry a tag made by createTag, because fillData casts it.
        if (convertView == null) {
            convertView = mInflater.inflate(getLayoutRes(position), parent, false);
            tag = createTag(convertView, position);
            convertView.setTag(tag);
        } else {
            tag = convertView.getTag();
        }
        fillData(tag, position);
        return convertView;
    }

    protected abstract int getLayoutRes(final int position);

    /**
     * Called once per inflated row; the returned object stays on that view through every later
     * reuse.
     */
    protected abstract Object createTag(View view, int position);

    protected abstract void fillData(Object tag, int position);
}
