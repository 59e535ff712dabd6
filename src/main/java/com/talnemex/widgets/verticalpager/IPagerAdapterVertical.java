/*
 * Declares per-position page heights as fractions of the pager's height.
 */
package com.talnemex.widgets.verticalpager;

public interface IPagerAdapterVertical {
	
	public final static float DEFAULT_PAGE_HEIGHT = 1.0f;
	
	float getPageHeight(int position);
}
