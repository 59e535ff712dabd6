/*
 * Tab strip for a ViewPager whose indicator colour and full-underline flag come from XML
 * attributes; the context-only constructor keeps the defaults.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;

import com.talnemex.baselib.R;

public class PagerTabStripCustom extends PagerTabStrip {

	public PagerTabStripCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PagerTabStripCustom, 0, 0);

		try {
			// Get the color to use
			int color = a.getInt(0, 0);
			// Zero keeps the default indicator colour, so an absent attribute changes nothing.
			if (color != 0) {
				setTabIndicatorColor(color);
			}

			// Full underline stays on unless the attribute sets it false.
			boolean fullUnderline = a.getBoolean(1, true);
			setDrawFullUnderline(fullUnderline);
		} finally {
			// Make sure to recycle the TypedArray
			a.recycle();
		}
	}

	public PagerTabStripCustom(Context context) {
		super(context);
	}

}
