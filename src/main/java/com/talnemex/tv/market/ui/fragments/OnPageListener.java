/*
 * Callback that receives an int list item for a page action.
 */
package com.talnemex.tv.market.ui.fragments;

public interface OnPageListener {
	void pageAction(int listItem);		
}
