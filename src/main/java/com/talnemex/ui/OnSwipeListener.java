/*
 * Receives one callback per swipe direction: forward or back.
 */
package com.talnemex.ui;

public interface OnSwipeListener {
	void onSwipeForward();
	void onSwipeBack();
}
