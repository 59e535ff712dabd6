/*
 * Keeps a page's base URL and XML text so subclasses can resolve links.
 */
package com.talnemex.baselib.parsers;

import com.talnemex.utils.Util;

import java.net.URL;

public abstract class ItemParserBase extends ItemParser {

    /**
     * Redeclared here, so subclasses naming EMPTY_STRING bind to this field, not ItemParser's.
     */
    protected static final String EMPTY_STRING = "";

    protected final URL mBaseUrl;
    protected final String mBaseXml;

    public ItemParserBase(URL baseUrl, String baseXml) {
        mBaseUrl = baseUrl;
        mBaseXml = baseXml;
    }

    protected String makeHref(String link) {
        return Util.ConvertUrl(mBaseUrl, link);
    }
}
