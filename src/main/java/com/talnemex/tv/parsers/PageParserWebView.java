/*
 * A page parser that passes its listener to the base class, adds no XML handlers of its own and
 * has no intent filter.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.OnPageRecievedListener;

public class PageParserWebView extends PageParserBase {

    public PageParserWebView(final OnPageRecievedListener listener) {
        super(listener);
    }

    @Override
    public String getIntentFilter() {
        //No intent filter for this page
        return null;
    }
}
