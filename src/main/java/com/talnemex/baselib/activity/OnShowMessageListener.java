/*
 * A callback that receives a message to show and whether that message came from a cache.
 */
package com.talnemex.baselib.activity;

public interface OnShowMessageListener {
    public void showMessage(final String message, boolean fromCache);
}
