/*
 * Callback with no arguments that signals that data has changed.
 */
package com.talnemex.tv.market.ui.fragments;

public interface OnDataChangedListener {
	void onDataChanged();

}
