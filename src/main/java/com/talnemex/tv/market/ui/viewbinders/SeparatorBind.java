/*
 * Binder that appends a plain view with a background resource and a fixed size to the container
 * found by id under the root. It inflates nothing, and each call adds another separator.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SeparatorBind implements IViewBinder {

	private final int mLayoutId;
	private final int mHeight;
	private final int mWight;
	private final int mBackround;

	public SeparatorBind(int layoutId, int height, int wight, int backround) {
		mLayoutId = layoutId;
		mHeight = height;
		mWight = wight;
		mBackround = backround;
	}
	
	@Override
	public void bindView(View parent, LayoutInflater inflater) {
		View separator = new View(inflater.getContext());
		separator.setBackgroundResource(mBackround);
		// LayoutParams take the width first, so wight sets the width and height sets the height.
		ViewGroup.LayoutParams separatorLayout = new ViewGroup.LayoutParams(mWight, mHeight);
		ViewGroup container = (ViewGroup) parent.findViewById(mLayoutId);
		container.addView(separator, separatorLayout);		
	}

}
