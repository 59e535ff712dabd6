package com.talnemex.baselib.parsers;

import android.os.Bundle;

public interface OnPageRecievedListener {

    /**
     * Bundle key under which a page's intent filter is passed; same value as
     * XmlConst.KEY_INTENT_FILTER.
     */
    public static final String KEY_PAGE_INTENT_FILTER = "intentFilter";

    /**
     * This method must be called when new units of the page is received
     * @param data additional data should be passed as bundle
     */
    void onPageRecieved(Bundle data);

}
