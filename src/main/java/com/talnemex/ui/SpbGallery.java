/*
 * A Gallery with long clicks, fling-time selection callbacks and static transformations turned
 * off; subclasses extend initProps, which both constructors call.
 */
package com.talnemex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class SpbGallery extends Gallery {
	public SpbGallery(Context context) {
		super(context);
		setSpacing(0);
		initProps();
    }

    public SpbGallery(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
	    initProps();
    }


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// When layout leaves the bounds unchanged, mark the selected view selected so its
		// selected-state drawables show.
		if (!changed && getSelectedItemPosition() != INVALID_POSITION)
			getSelectedView().setSelected(true);
    }

	protected void initProps() {
		setLongClickable(false);
		setCallbackDuringFling(false);
		setStaticTransformationsEnabled(false);
	}
}
