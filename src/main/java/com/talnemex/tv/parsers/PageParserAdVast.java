/*
 * Parses a VAST document and sends it as a one-item page. The vast root element is registered
 * twice: this class handles its end, and ItemParserAdVast builds the AdVast and reports it through
 * onNewAdVast. When the element closes, the item (null if none was reported) is sent under KEY_AD
 * with pageId "vast", and the field is cleared for the next parse.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.AdVast;
import com.talnemex.utils.SAXParserSpb;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageParserAdVast extends PageParserBase implements SAXParserSpb.XMLHandler,
        ItemParserAdVast.OnNewAdVastListener {
    public static final String KEY_AD = "AdVast";

    public static final String INTENT_FILTER = ".page_ad_vast";

    private static final String VAST = XmlConst.makeFullName("vast");

    private AdVast mItem = null;

    public PageParserAdVast(com.talnemex.baselib.parsers.OnPageRecievedListener mListener) {
        super(mListener);
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }

    @Override
    public void registerParser(SAXPageParser base) {
        super.registerParser(base);
        base.addXmlHandler(VAST, this);

        new ItemParserAdVast(base.getUrl(), VAST, this).registerParser(base);
    }

    @Override
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        return this;
    }

    @Override
    public void endElement(String text) throws SAXException {
        Bundle bb = new Bundle();
        bb.putParcelable(KEY_AD, mItem);
        bb.putString("pageId", "vast");
        sendPage(bb);
        // Clearing the item keeps a later parse without an ad from resending this one.
        mItem = null;
    }

    @Override
    public void onNewAdVast(AdVast item) {
        mItem = item;
    }
}
