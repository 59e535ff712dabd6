package com.talnemex.tv.parsers;

import android.os.Bundle;

/**
 * Notified when a page has been received; the Bundle carries the page's intent filter under
 * KEY_PAGE_INTENT_FILTER.
 */
public interface OnPageRecievedListener {
    /**
     * intentFilter of page that was recieved
     */
    public static final String KEY_PAGE_INTENT_FILTER = "intentFilter";

    /**
     * This method would be called if the page has been received.
     * 
     * @param extras
     *            Bundle that contains following information
     *            {@value #KEY_PAGE_INTENT_FILTER} - intent filter of page that was recieved
     */
    public void onPageRecieved(Bundle extras);
}
