/*
 * Specializes BaseItemsAdapter for lists where every row uses the one layout resource given to the
 * constructor. Its position-based createTag and fillData hooks forward to item-based abstract
 * versions, and fillData looks up the item through getItem(position).
 */
package com.talnemex.utils;

import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

public abstract class SimpleItemsAdapter<T> extends BaseItemsAdapter<T> {

	private int mLayoutRes;

	public SimpleItemsAdapter(final LayoutInflater inflater, final int layoutRes, final List<T> items) {
		super(inflater, items);
		mLayoutRes = layoutRes;
	}

	@Override
	public int getLayoutRes(final int position) {
		return mLayoutRes;
	}

	@Override
	protected Object createTag(final View view, final int position) {
		return createTag(view);
	}

	@Override
	protected void fillData(final Object tag, final int position) {
		fillData(tag, getItem(position));
	}

	protected abstract Object createTag(final View view);

	protected abstract void fillData(final Object tag, final T item);
}
