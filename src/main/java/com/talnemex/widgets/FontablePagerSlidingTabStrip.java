/*
 * Tab strip subclass that gets a typeface from FontHelper for its XML attributes and style, then
 * passes it to the strip's setTypeface with the bold style. Built without attributes, the strip
 * keeps its own font.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.talnemex.utils.FontHelper;
import com.astuetz.PagerSlidingTabStrip;

/**
 * Use custom font for PagerSlidingTabStrip element 
 *
 */
public class FontablePagerSlidingTabStrip extends PagerSlidingTabStrip {

	public FontablePagerSlidingTabStrip(Context context) {
		super(context);
	}
	
	public FontablePagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Typeface typeface = FontHelper.calculateTypeface(context, attrs, 0);
		// Typeface.BOLD is always passed here, whatever the XML says. A null typeface skips the
		// call entirely.
		if (typeface != null)
			setTypeface(typeface, Typeface.BOLD);		
	}
	
	public FontablePagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		Typeface typeface = FontHelper.calculateTypeface(context, attrs, defStyle);
		if (typeface != null)
			setTypeface(typeface, Typeface.BOLD);		
	}
}
