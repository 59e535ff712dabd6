/*
 * Composite binder that calls bindView on each added binder with the same root and inflater, in
 * the order they were added. The size constructor only presizes the list.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GroupBinder implements IViewBinder {

	private final List<IViewBinder> mBinders;

	public GroupBinder() {
		mBinders = new ArrayList<IViewBinder>();
	}

	public GroupBinder(int size) {
		mBinders = new ArrayList<IViewBinder>(size);
	}

	public void add(IViewBinder binder) {
		mBinders.add(binder);
	}

	@Override
	public void bindView(View parent, LayoutInflater inflater) {
		for (IViewBinder binder : mBinders) {
			binder.bindView(parent, inflater);
		}
	}

}
