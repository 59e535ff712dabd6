/*
 * Hosts one VirtualLinearLayout child inside a horizontal scroll view and feeds it from an
 * android.widget.Adapter. After inflation the first child becomes that layout and gets the
 * configured gallery spacing. setAdapter passes the adapter's item count and start position to the
 * child and registers this view as its events listener, and getView asks the adapter for each
 * index. Every scroll change forwards the current horizontal offset to the child.
 */
package com.talnemex.widgets.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

import com.talnemex.app.Application;
import com.talnemex.utils.LogTv;
import com.talnemex.widgets.VirtualLinearLayout;

public class AdapterViewLinearLayout extends HorizontalScrollView implements VirtualLinearLayout.VirtualLayoutEvents {

	private static final String TAG = AdapterViewLinearLayout.class.getCanonicalName();

	private final Rect mViewRect;
	private ViewGroup mChild;
	private Adapter mAdapter;

	public AdapterViewLinearLayout(Context context) {
		super(context);
		mViewRect = new Rect();
	}

	public AdapterViewLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mViewRect = new Rect();
	}

	public AdapterViewLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mViewRect = new Rect();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout must declare a VirtualLinearLayout as its first child, or these casts fail;
		// setAdapter uses mChild, so it must be called after inflation.
		mChild = (ViewGroup)getChildAt(0);
		((VirtualLinearLayout)mChild).setSpacing(Application.GetConfigParams().gallery_spacing);
	}

	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int firstItemPosition) {
		mAdapter = adapter;
		final VirtualLinearLayout virt = (VirtualLinearLayout)mChild;
		// A null adapter sets the child to zero items and installs no listener, leaving any
		// earlier one in place.
		if (adapter == null) {
			virt.setVirtualData(0, 0, null);
		} else {
			virt.setLayoutEventsListener(this);
			virt.setVirtualData(adapter.getCount(), firstItemPosition, null);
		}
	    virt.onDataChanged();
	}	


	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	    super.onScrollChanged(l, t, oldl, oldt);

	    LogTv.d(TAG, "scroll x - "+getScrollX());

	    final VirtualLinearLayout child = (VirtualLinearLayout)mChild;	    		
	    child.setVirtualScroll(getScrollX());
	}	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mViewRect.left = l;
		mViewRect.top = t;
		mViewRect.right = r;
		mViewRect.bottom = b;
	}

	@Override
	public void setScrollX(int value){
		// Keeps the current vertical offset and goes through scrollTo, which HorizontalScrollView
		// clamps to the child's range; the change then reaches onScrollChanged.
		scrollTo(value, getScrollY());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		LogTv.d(TAG, "on draw");
	}
	
	@Override
	public View getView(VirtualLinearLayout parent, View convertView, int index) {
		// The child supplies the index and recycled view; the child itself is passed as the
		// adapter's parent.
		return mAdapter.getView(index, convertView, parent);
	}

	@Override
	public void onDataChanged(VirtualLinearLayout parent) {

	}
}
