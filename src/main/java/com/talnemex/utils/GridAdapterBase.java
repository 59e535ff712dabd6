/*
 * Adapter that reads its items from the grid fragment's list on every call and lets the fragment
 * build each cell view, so the list can change without being copied.
 */
package com.talnemex.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talnemex.baselib.fragment.FragmentGridBase;

public class GridAdapterBase<T> extends BaseAdapter {
	protected final FragmentGridBase<T> gridFragment;

	public GridAdapterBase(FragmentGridBase<T> gridFragment) {
		this.gridFragment = gridFragment;
	}

	// BaseAdapter

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells.
		return gridFragment.getItemList()!=null ? gridFragment.getItemList().size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return gridFragment.getItemList().get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		T item = gridFragment.getItemList().get(i);
		view = gridFragment.createItemView(item, i, view, viewGroup);
		return view;
	}
}
