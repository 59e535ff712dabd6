/*
 * Sends each broadcast element as its own page. An ItemParserCastDescription registered on the
 * broadcast path reports every parsed CastDescription to onNewBroadcast. That method immediately
 * wraps the description in a fresh Bundle and sends it, so one response can produce several pages.
 * No page id is set here, so sendPage derives one from the url.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.CastDescription;

//*************************************************************************************************
public class PageParserCastDescription extends PageParserBase implements ItemParserCastDescription.OnNewBroadcastListener{
    //=============================================================================================
    public static final String                  INTENT_FILTER         = ".page_cast";
    public static final String                  KEY_CAST_DESCRIPTION  = "castDescr";
    private static final String                 BROADCAST             = XmlConst.makeFullName("broadcast");

    //=============================================================================================
    public PageParserCastDescription(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        super(listener);
    }
    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }
    @Override
    public void registerParser(SAXPageParser base) {
        super.registerParser(base);
        // base.getUrl() is the same value that super has just stored in mBaseUrl.
        new ItemParserCastDescription(base.getUrl(), BROADCAST, this).registerParser(base);
    }

    @Override
    public void onNewBroadcast(CastDescription castDescription) {
        // Each call gets a new Bundle, so nothing is carried over from one broadcast to the next.
        Bundle page=new Bundle();
        page.putParcelable(KEY_CAST_DESCRIPTION, castDescription);
        sendPage(page);
    }
    //=============================================================================================

}
