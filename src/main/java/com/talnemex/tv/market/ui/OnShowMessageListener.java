/*
 * Callback that shows a user message, given either as text or as a string resource id.
 */
package com.talnemex.tv.market.ui;

public interface OnShowMessageListener {
    public void onShowMessage(String message);
    public void onShowMessage(int messageId);
}
