/*
 * Base for binders that inflate a layout into a parent found by id and then fill it. bindView
 * looks up the parent inside the root, inflates mLayoutId attached to it and calls the subclass's
 * bindData. If the parent is absent it does nothing, and an inflate failure is logged and skipped.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.utils.LogTv;

public abstract class BaseBinder implements IViewBinder {
	protected final int mParentLayoutId;
	protected final int mLayoutId;
	private static final String TAG = "BaseViewBinder"; 
	
	public BaseBinder(int parentLayout, int layoutId) {
		mParentLayoutId = parentLayout;
		mLayoutId = layoutId;
	}

	@Override
	public void bindView(View parent, LayoutInflater inflater) {
		ViewGroup container = (ViewGroup) parent.findViewById(mParentLayoutId);
		if (container != null) {
			try {
				// With attachToRoot set to true, inflate returns the parent container rather than
				// the new child, so bindData searches the whole container.
				View v = inflater.inflate(mLayoutId, container, true);
				bindData(v, inflater);
			} catch (InflateException ex) {
				LogTv.d(TAG, ex.getMessage());				
			}
		}
	}
	
	public abstract void bindData(View view, LayoutInflater inflater);
	

}
